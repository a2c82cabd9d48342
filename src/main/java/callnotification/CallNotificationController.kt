package callnotification

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import app.support.PluginSupport
import calldata.CallEventType
import calldata.NotificationChannelConfig
import com.ixdefen.umeeta.call_notification.service.CallNotificationService
import java.util.concurrent.ConcurrentHashMap
import json.JsonSerializer
import model.CallPayload

/** Shows one incoming call at a time through CallNotificationService and IncomingCallActivity. */
object CallNotificationController {
    const val ACTION_CALL_ENDED = "com.ixdefen.umeeta.call_notification.action.CALL_ENDED"
    private const val TAG = "CallNotificationCtrl"

    var context: Context? = null
    var config: NotificationChannelConfig? = null
    /** The call being shown, if any. */
    @Volatile
    var currentPayload: CallPayload? = null
    /** Last event recorded per roomId. */
    val statuses = ConcurrentHashMap<String, CallEventType>()

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    fun configure(config: NotificationChannelConfig) {
        this.config = config
    }

    fun handleRemoteMessage(map: Map<String, Any?>) {
        val payload = try {
            JsonSerializer.toCallPayload(map)
        } catch (e: Exception) {
            Log.e(TAG, "Cannot show call: ${e.message}")
            return
        }
        show(payload)
    }

    fun show(payload: CallPayload) {
        val ctx = context
        val cfg = config
        if (ctx == null || cfg == null) {
            Log.w(TAG, "show(${payload.roomId}) before initialize/configure - ignored")
            return
        }
        currentPayload = payload
        PluginSupport.ensureCallNotificationChannel(ctx, cfg, cfg.useInCallFallback)
        val intent = Intent(ctx, CallNotificationService::class.java).putExtra("payload", payload.toBundle())
        ContextCompat.startForegroundService(ctx, intent)
        Log.d(TAG, "Call notification service started for roomId=${payload.roomId}")
    }

    /** The call an intent's "payload" bundle carries, else the one being shown. */
    fun payloadOf(intent: Intent?): CallPayload? =
        intent?.getBundleExtra("payload")?.let { runCatching { JsonSerializer.fromBundle(it) }.getOrNull() }
            ?: currentPayload

    fun hasCurrentPayload(roomId: String): Boolean = currentPayload?.roomId == roomId

    fun updateStatus(roomId: String, event: CallEventType) {
        statuses[roomId] = event
        Log.d(TAG, "Status of roomId=$roomId: $event")
    }

    /** Ends the shown call (any call for an empty roomId) and tells IncomingCallActivity. */
    fun dismiss(roomId: String) {
        val ctx = context ?: return
        val current = currentPayload
        if (roomId.isEmpty() || current == null || current.roomId == roomId) {
            currentPayload = null
            stopService()
            ctx.getSystemService(NotificationManager::class.java)?.cancel(CallNotificationService.NOTIFICATION_ID)
        } else {
            Log.d(TAG, "dismiss($roomId) while roomId=${current.roomId} is shown - leaving it")
        }
        ctx.sendBroadcast(Intent(ACTION_CALL_ENDED).setPackage(ctx.packageName).putExtra("roomId", roomId))
    }

    fun stopService() {
        val ctx = context ?: return
        ctx.stopService(Intent(ctx, CallNotificationService::class.java))
    }
}
