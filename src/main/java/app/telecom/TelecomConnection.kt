package app.telecom

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log
import callnotification.CallNotificationController
import com.fc.milanova.MainActivity
import model.CallPayload

/**
 * The self-managed Telecom connection of one call. routeState is what getAudioRoutes answers; it is
 * null until the first audio state or route change.
 */
class TelecomConnection(
    private val context: Context,
    val session: TelecomCallSession,
    private val payload: CallPayload?,
) : Connection() {
    @Volatile
    var routeState: Map<String, Any?>? = null
    @Volatile
    var speakerOn = false
    /** The route the app chose; kept while the system reports it as supported. */
    @Volatile
    var lockedRoute: Int? = null

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            connectionProperties = PROPERTY_SELF_MANAGED
        }
        connectionCapabilities = CAPABILITY_MUTE
        audioModeIsVoip = true
        val address = if (session.direction == "outgoing") session.receiverId else session.callerId
        setAddress(Uri.fromParts(PhoneAccount.SCHEME_TEL, address.ifEmpty { session.channel }, null), TelecomManager.PRESENTATION_ALLOWED)
        setCallerDisplayName(session.displayName, TelecomManager.PRESENTATION_ALLOWED)
        videoState = if (session.callType == "video") VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY
        when {
            session.initiallyActive -> setActive()
            session.direction == "outgoing" -> setDialing()
            else -> setRinging()
        }
    }

    override fun onShowIncomingCallUi() {
        if (session.suppressIncomingUi) return
        payload?.let { CallNotificationController.show(it) }
    }

    override fun onAnswer() {
        Log.d(TAG, "Answered channel=${session.channel}")
        setActive()
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("accepted", true)
            putExtra("roomId", session.channel)
            putExtra("callId", payload?.callId ?: session.channel)
            payload?.let {
                putExtra("payload", it.toBundle())
                putExtra("avatarUrl", it.avatarUrl)
            }
        }
        context.startActivity(intent)
    }

    override fun onReject() = end(DisconnectCause.REJECTED)

    override fun onDisconnect() = end(DisconnectCause.LOCAL)

    override fun onAbort() = end(DisconnectCause.CANCELED)

    private fun end(cause: Int) {
        Log.d(TAG, "Ending channel=${session.channel} cause=$cause")
        setDisconnected(DisconnectCause(cause))
        destroy()
        TelecomCalls.onConnectionDestroyed(session.channel)
    }

    @Deprecated("Deprecated in Java")
    override fun onCallAudioStateChanged(state: CallAudioState) {
        val locked = lockedRoute
        if (locked != null && (state.route and locked) == 0) {
            // The system moved the call off the chosen route: go back while it is still offered.
            if ((state.supportedRouteMask and locked) != 0) setAudioRoute(locked) else lockedRoute = null
        }
        update(state)
    }

    fun notifyRouteChanged() = update(callAudioState)

    private fun update(state: CallAudioState?) {
        val locked = lockedRoute
        val route = when {
            state != null && (locked == null || (state.route and locked) != 0) -> state.route
            locked != null -> locked
            speakerOn -> CallAudioState.ROUTE_SPEAKER
            else -> CallAudioState.ROUTE_EARPIECE
        }
        speakerOn = route == CallAudioState.ROUTE_SPEAKER
        val mask = state?.supportedRouteMask ?: (CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER)
        routeState = mapOf(
            "current" to routeName(route),
            "supported" to ROUTES.filter { (mask and it) != 0 }.map { routeName(it) },
            "channel" to session.channel
        )
    }

    companion object {
        private const val TAG = "OchTelecomConnection"
        private val ROUTES = listOf(
            CallAudioState.ROUTE_EARPIECE,
            CallAudioState.ROUTE_SPEAKER,
            CallAudioState.ROUTE_WIRED_HEADSET,
            CallAudioState.ROUTE_BLUETOOTH
        )

        fun routeName(route: Int): String = when (route) {
            CallAudioState.ROUTE_EARPIECE -> "earpiece"
            CallAudioState.ROUTE_SPEAKER -> "speaker"
            CallAudioState.ROUTE_WIRED_HEADSET -> "wired_headset"
            CallAudioState.ROUTE_BLUETOOTH -> "bluetooth"
            CallAudioState.ROUTE_WIRED_OR_EARPIECE -> "wired_or_earpiece"
            else -> "unknown"
        }
    }
}
