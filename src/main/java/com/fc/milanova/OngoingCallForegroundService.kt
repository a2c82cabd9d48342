/*
 * Runs a foreground service for the length of a call, driven by START_CALL_FG and STOP_CALL_FG
 * intent actions handled in onStartCommand. A start stores the call details in fields, shows an
 * ongoing notification, takes a partial wake lock and schedules timeoutRunnable two hours ahead on
 * the main-thread handler. Every exit path (stop action, unknown action, task removal, destroy)
 * goes through stopCallForeground or releaseWakeLock, which cancel the timeout and free the wake
 * lock. The stop path and task removal also disconnect the Telecom call by channelName, and only
 * task removal calls sendCallEndedToBackend.
 */
package com.fc.milanova

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.app.NotificationCompat
import compat.ChannelFactory
import compat.ForegroundStarter
import app.call.CallEndNotifier
import app.telecom.TelecomCalls

/**
 * Foreground service shown while a call is ongoing. It holds a partial WakeLock
 * and stops itself after a two-hour safety timeout.
 */
class OngoingCallForegroundService : Service() {

    companion object {
        /**
         * Request code for the content PendingIntent; because it is the same on every start,
         * FLAG_UPDATE_CURRENT updates the one existing PendingIntent rather than adding another.
         */
        const val DEFAULT_CODE = 0
    }

    // ── State ──────────────────────────────────────────────────────────────

    var wakeLock: PowerManager.WakeLock? = null
    /**
     * Bound to the main looper, so the timeout runs on the main thread; removeCallbacks only
     * cancels it when passed this same handler and runnable instance.
     */
    val handler = Handler(Looper.getMainLooper())

    // Store call metadata for backend notification
    var channelName: String = ""
    var callerId: String = ""
    var receiverId: String = ""
    var callType: String = "voice"
    /**
     * These fields are overwritten on each start and read later by the stop path, onTaskRemoved
     * and sendCallEndedToBackend; an empty channelName or authToken makes those steps skip their
     * work.
     */
    var authToken: String = ""

    /**
     * Created once per service instance, so every removeCallbacks call below matches the runnable
     * that was posted.
     */
    val timeoutRunnable = CallEndNotifier(this, 0)

    // ── Lifecycle ──────────────────────────────────────────────────────────

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.fc.milanova.action.START_CALL_FG" -> {
                val name = intent.getStringExtra("caller_name") ?: "Unknown"
                // Any value other than "video" produces the "Voice call" label, so the "audio"
                // default and the field's "voice" default give the same title.
                callType = intent.getStringExtra("call_type") ?: "audio"

                // Store call metadata for backend notification
                channelName = intent.getStringExtra("channel") ?: ""
                callerId = intent.getStringExtra("caller_id") ?: ""
                receiverId = intent.getStringExtra("receiver_id") ?: ""
                authToken = intent.getStringExtra("auth_token") ?: ""

                // Create channel and show foreground notification
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = ChannelFactory.createChannel()
                    ChannelFactory.configureChannel(channel)
                    ChannelFactory.registerChannel(channel)
                    val nm = getSystemService(NotificationManager::class.java)
                    nm.createNotificationChannel(channel)
                }

                // May be null if the package has no launch activity; the flags bring an existing
                // task to the front rather than starting a new activity on top.
                val openIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
                    this.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                }

                val contentIntent = PendingIntent.getActivity(
                    this,
                    DEFAULT_CODE,
                    openIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )

                val callTypeLabel = if (callType == "video") "Video call" else "Voice call"
                val notification = NotificationCompat.Builder(this, "ongoing_call_channel")
                    .setContentTitle("$callTypeLabel in progress")
                    .setContentText("Ongoing call with $name")
                    .setSmallIcon(android.R.drawable.ic_menu_call)
                    .setOngoing(true)
                    .setCategory("call")
                    .setContentIntent(contentIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                    .build()

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ForegroundStarter.startForegroundCompat(this, notification)
                    } else {
                        // Before Android Q the notification is posted under the fixed id 9001.
                        startForeground(9001, notification)
                    }
                    Log.d("OngoingCallFG", "Foreground notification shown for $name ($callType)")
                } catch (e: Exception) {
                    Log.e("OngoingCallFG", "Failed to start foreground", e)
                    stopSelf()
                }

                // Acquire a partial WakeLock to keep the CPU running
                if (wakeLock == null) {
                    val pm = getSystemService(POWER_SERVICE) as PowerManager
                    // Created only when no lock is held yet, so a second start during the same
                    // call reuses the existing lock.
                    wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "OCH::OngoingCallWakeLock"
                    ).apply {
                        // The timed acquire (7,200,000 ms = 2 h) lets the lock lapse on its own
                        // even if no release path runs.
                        acquire(7200000L)
                    }
                    Log.d("OngoingCallFG", "WakeLock acquired")
                }

                // Start the safety timeout
                handler.removeCallbacks(timeoutRunnable)
                // Removing first and then posting means each new start restarts the two-hour
                // window instead of leaving two pending timeouts.
                handler.postDelayed(timeoutRunnable, 7200000L)
                Log.d("OngoingCallFG", "Safety timeout scheduled (7200s)")

                return START_NOT_STICKY
            }

            "com.fc.milanova.action.STOP_CALL_FG" -> {
                Log.d("OngoingCallFG", "Stopping foreground service (call ended normally)")
                // Disconnect the Telecom call for this channel
                if (channelName.isNotEmpty()) {
                    TelecomCalls.disconnect(DisconnectCause.LOCAL, channelName)
                }
                handler.removeCallbacks(timeoutRunnable)
                stopCallForeground()
                return START_NOT_STICKY
            }
            else -> {
                // Reached when the intent is null or carries any other action; the service stops
                // straight away without touching Telecom.
                Log.w("OngoingCallFG", "Service restarted without action — stopping orphaned service")
                stopCallForeground()
                return START_NOT_STICKY
            }
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(timeoutRunnable)
        releaseWakeLock()
        Log.d("OngoingCallFG", "Service destroyed")
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d("OngoingCallFG", "Task removed — ending call and stopping service")
        // Disconnect the Telecom call for this channel
        if (channelName.isNotEmpty()) {
            TelecomCalls.disconnect(DisconnectCause.LOCAL, channelName)
        }
        // Only this path notifies the backend; the normal stop action does not.
        sendCallEndedToBackend()
        stopCallForeground()
        super.onTaskRemoved(rootIntent)
    }

    // ── Internal ───────────────────────────────────────────────────────────

    /**
     * Notifies the backend on a background thread that the call has ended.
     */
    fun sendCallEndedToBackend() {
        if (channelName.isEmpty() || authToken.isEmpty()) {
            Log.w("OngoingCallFG", "No call metadata or auth token — skipping backend notification")
            return
        }

        Thread(CallEndNotifier(this, 1)).start()
    }

    fun stopCallForeground() {
        handler.removeCallbacks(timeoutRunnable)
        releaseWakeLock()
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification from the shade.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    fun releaseWakeLock() {
        try {
            // The isHeld check matters because a timed lock that has already expired would throw
            // if released again; the lock is then set to null, so later calls skip the release.
            wakeLock?.let { if (it.isHeld) it.release() }
            wakeLock = null
            Log.d("OngoingCallFG", "WakeLock released")
        } catch (e: Exception) {
            Log.w("OngoingCallFG", "Error releasing WakeLock", e)
        }
    }
}
