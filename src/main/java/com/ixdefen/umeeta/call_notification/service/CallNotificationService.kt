package com.ixdefen.umeeta.call_notification.service

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.app.NotificationCompat
import app.support.PluginSupport
import app.telecom.TelecomCalls
import callnotification.CallNotificationController
import com.fc.milanova.R
import calldata.CallEventType
import com.ixdefen.umeeta.call_notification.ui.IncomingCallActivity

/** Rings with a full-screen incoming-call notification until the call is handled or times out. */
class CallNotificationService : Service() {
    companion object {
        const val TAG = "CallNotificationSvc"
        const val NOTIFICATION_ID = 7001
    }

    private val handler = Handler(Looper.getMainLooper())
    private var ringtone: Ringtone? = null
    private var roomId: String? = null
    private val timeout = Runnable {
        val id = roomId ?: return@Runnable
        Log.d(TAG, "No answer within the timeout - roomId=$id missed")
        CallNotificationController.updateStatus(id, CallEventType.missed)
        TelecomCalls.disconnect(DisconnectCause.MISSED, id)
        CallNotificationController.dismiss(id)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val payload = CallNotificationController.payloadOf(intent)
        val config = CallNotificationController.config
        if (payload == null || config == null) {
            Log.w(TAG, "Started without a call - stopping")
            stopSelf()
            return START_NOT_STICKY
        }
        roomId = payload.roomId
        val channelId = PluginSupport.callNotificationChannelId(config.id, config.useInCallFallback)
        val screen = Intent(this, IncomingCallActivity::class.java)
            .putExtra("payload", payload.toBundle())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        val pending = PendingIntent.getActivity(
            this, payload.roomId.hashCode(), screen,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val video = payload.isVideo
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(config.title ?: payload.callerName)
            .setContentText(getString(if (video) R.string.incoming_video_call else R.string.incoming_voice_call))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setContentIntent(pending)
            .setFullScreenIntent(pending, true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        ring(config.ringtoneUri)
        handler.removeCallbacks(timeout)
        handler.postDelayed(timeout, config.timeoutMs)
        Log.d(TAG, "Ringing for roomId=${payload.roomId} on channel=$channelId")
        return START_NOT_STICKY
    }

    private fun ring(uri: String?) {
        if (ringtone?.isPlaying == true) return
        try {
            val sound = uri?.let(Uri::parse) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtone = RingtoneManager.getRingtone(this, sound)?.apply {
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                if (Build.VERSION.SDK_INT >= 28) isLooping = true
                play()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Ringtone failed", e)
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(timeout)
        ringtone?.stop()
        ringtone = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        Log.d(TAG, "Call notification service stopped")
        super.onDestroy()
    }
}
