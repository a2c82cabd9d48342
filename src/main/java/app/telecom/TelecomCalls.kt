package app.telecom

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import com.fc.milanova.telecom.OchConnectionService
import model.CallPayload
import java.util.concurrent.ConcurrentHashMap

object TelecomCalls {
    private const val TAG = "OchTelecomManager"
    private const val ACCOUNT_ID = "och_self_managed"

    class Support(val isSupported: Boolean, val reason: String)

    /** Live connections by channel. */
    val connections: MutableMap<String, TelecomConnection> = ConcurrentHashMap()
    /** Sessions reported to Telecom whose connection is not created yet, by channel. */
    val sessionsByRoom: MutableMap<String, TelecomCallSession> = ConcurrentHashMap()
    /** Push payloads handed to Telecom, by roomId, read when the incoming connection is created. */
    val payloadsByRoom: MutableMap<String, CallPayload> = ConcurrentHashMap()
    val callStates: MutableMap<String, Map<String, Any?>> = ConcurrentHashMap()

    fun createCallState(payload: CallPayload): Map<String, Any?> = mapOf(
        "roomId" to payload.roomId,
        "callId" to payload.callId,
        "callerId" to payload.callerId,
        "callerName" to payload.callerName,
        "mediaType" to payload.mediaType,
        "state" to "ringing",
        "createdAt" to System.currentTimeMillis()
    )

    fun buildPhoneAccountHandle(context: Context): PhoneAccountHandle =
        PhoneAccountHandle(ComponentName(context, OchConnectionService::class.java), ACCOUNT_ID)

    internal fun registerPhoneAccount(context: Context): TelecomRegistrationStatus {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return TelecomRegistrationStatus(false, "self-managed calls need Android 8.0")
        }
        val manager = context.getSystemService(TelecomManager::class.java)
            ?: return TelecomRegistrationStatus(false, "TelecomManager unavailable")
        return try {
            val label = context.applicationInfo.loadLabel(context.packageManager)
            val account = PhoneAccount.builder(buildPhoneAccountHandle(context), label)
                .setCapabilities(
                    PhoneAccount.CAPABILITY_SELF_MANAGED or
                        PhoneAccount.CAPABILITY_VIDEO_CALLING or
                        PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING
                )
                .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                .build()
            manager.registerPhoneAccount(account)
            TelecomRegistrationStatus(true, "registered")
        } catch (e: Exception) {
            Log.e(TAG, "registerPhoneAccount failed", e)
            TelecomRegistrationStatus(false, e.message ?: e.javaClass.simpleName)
        }
    }

    fun checkSupport(context: Context): Support {
        val status = registerPhoneAccount(context)
        return Support(status.registered, status.reason)
    }

    /** The incoming session for a push payload; the push path shows its own incoming UI. */
    fun toSession(payload: CallPayload): TelecomCallSession = TelecomCallSession(
        channel = payload.roomId,
        callerId = payload.callerId,
        receiverId = payload.receiverId,
        displayName = payload.callerName.ifEmpty { "OCH Call" },
        callType = if (payload.isVideo) "video" else "voice",
        direction = "incoming",
        suppressIncomingUi = false,
        initiallyActive = false
    )

    fun disconnect(cause: Int, channel: String) {
        connections[channel]?.let {
            Log.d(TAG, "Disconnecting channel=$channel cause=$cause")
            it.setDisconnected(DisconnectCause(cause))
            it.destroy()
        }
        onConnectionDestroyed(channel)
    }

    fun markCallActive(channel: String) {
        connections[channel]?.setActive()
        callStates[channel]?.let { callStates[channel] = it + ("state" to "active") }
    }

    /** A null or blank channel applies to every connection; false when there is none. */
    fun setSpeakerphone(channel: String?, enabled: Boolean): Boolean {
        val targets = if (channel.isNullOrBlank()) connections.values.toList() else listOfNotNull(connections[channel])
        val route = if (enabled) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_WIRED_OR_EARPIECE
        for (connection in targets) {
            connection.speakerOn = enabled
            connection.lockedRoute = route
            connection.setAudioRoute(route)
            connection.notifyRouteChanged()
        }
        Log.d(TAG, "setSpeakerphone($enabled) channel=$channel connections=${targets.size}")
        return targets.isNotEmpty()
    }

    fun onConnectionDestroyed(channel: String) {
        connections.remove(channel)
        sessionsByRoom.remove(channel)
        payloadsByRoom.remove(channel)
        callStates.remove(channel)
    }
}
