/*
 * Drives the app's Telecom integration in two ways: through the "com.fc.milanova/telecom" method
 * channel of a set-up MainActivity's engine, and through OchConnectionService callbacks called
 * directly. Robolectric's shadow TelecomManager stands in for the system. Reported sessions become
 * pending incoming or outgoing calls, which the test allows or denies to obtain TelecomConnection
 * objects. TelecomCalls keeps shared maps of connections, sessions and payloads by room that the
 * channel, the service and the connections all use, so they are cleared after each test. Channel
 * replies are [result] or [code, message, details], and audio state is injected by reflection and
 * read back through routeState and lockedRoute.
 */
package app.telecom

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.CallAudioState.ROUTE_EARPIECE
import android.telecom.CallAudioState.ROUTE_SPEAKER
import android.telecom.CallAudioState.ROUTE_WIRED_HEADSET
import android.telecom.Connection.STATE_ACTIVE
import android.telecom.Connection.STATE_DISCONNECTED
import android.telecom.ConnectionRequest
import android.telecom.TelecomManager
import com.fc.milanova.MainActivity
import com.fc.milanova.telecom.OchConnectionService
import io.flutter.plugin.common.MethodCall
import model.CallPayload
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import testing.call

@RunWith(RobolectricTestRunner::class)
class TelecomTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!
    private val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
    private val service = Robolectric.buildService(OchConnectionService::class.java).create().get()
    /**
     * A payload for room "r9" with display name "Bo", as the service tests below read back.
     */
    private val payload = CallPayload("r9", "c9", "call", "7", "Bo", "8", "voice", "a.png", "{}")
    private fun call(m: String, args: Map<String, Any?>? = null) = engine.call("com.fc.milanova/telecom", m, args).value
    private fun report(channel: String, direction: String = "incoming") =
        call("reportSession", mapOf("channel" to channel, "direction" to direction, "suppressIncomingUi" to false))
    /**
     * Every request uses the app's phone account handle. Extra values are stored as bundles or
     * strings according to their type.
     */
    private fun request(vararg extras: Pair<String, Any>) = ConnectionRequest(
        TelecomCalls.buildPhoneAccountHandle(app), Uri.parse("tel:1"),
        Bundle().apply { extras.forEach { (k, v) -> if (v is Bundle) putBundle(k, v) else putString(k, v as String) } })
    // Telecom hands the audio state to the connection through this package-private setter.
    private fun audio(c: Connection, s: CallAudioState) =
        ReflectionHelpers.callInstanceMethod<Unit>(c, "setCallAudioState", ClassParameter.from(CallAudioState::class.java, s))
    /**
     * Allowing the last pending incoming call is what makes the service create the
     * TelecomConnection.
     */
    private fun incoming(channel: String) =
        report(channel).let { telecom.allowIncomingCall(telecom.lastIncomingCall) as TelecomConnection }
    /**
     * The expected getAudioRoutes reply: a one-element list holding a map for channel "r1".
     */
    private fun routes(current: String, vararg supported: String) =
        listOf(mapOf("current" to current, "supported" to supported.toList(), "channel" to "r1"))

    @After
    fun clear() = listOf(TelecomCalls.connections, TelecomCalls.sessionsByRoom, TelecomCalls.payloadsByRoom).forEach { it.clear() }

    @Test
    fun reportSessionRegistersAndReportsOneCall() {
        assertEquals(listOf(mapOf("registered" to true, "reason" to "registered")), call("registerPhoneAccount"))
        assertEquals(listOf(true), report("r1"))
        // A repeat report for the same channel still answers true, but no second incoming call is
        // added.
        assertEquals(listOf(true), report("r1"))
        assertEquals(1, telecom.allIncomingCalls.size)
        // A blank channel answers false, while an empty one is rejected with INVALID_SESSION.
        assertEquals(listOf(false), report(" "))
        assertEquals(listOf("INVALID_SESSION", "channel is required", null), report(""))
        val conn = telecom.allowIncomingCall(telecom.lastIncomingCall) as TelecomConnection
        assertEquals(Connection.STATE_RINGING, conn.state)
        // Reporting the outgoing "r2" disconnects the ringing "r1", leaving only "r2" in
        // connections.
        assertEquals(listOf(true), report("r2", "outgoing"))
        assertEquals(STATE_DISCONNECTED, conn.state)
        val out = telecom.allowOutgoingCall(telecom.lastOutgoingCall) as TelecomConnection
        assertEquals(Connection.STATE_DIALING, out.state)
        assertEquals(listOf("r2"), TelecomCalls.connections.keys.toList())
    }

    @Test
    fun channelControlsTheConnection() {
        // With no connection yet, getAudioRoutes reports the earpiece as current, with earpiece
        // and speaker supported.
        assertEquals(routes("earpiece", "earpiece", "speaker"), call("getAudioRoutes", mapOf("channel" to "r1")))
        // With no connection, setAudioRoute answers false. An empty route is an INVALID_ROUTE
        // error.
        assertEquals(listOf(false), call("setAudioRoute", mapOf("route" to "speaker")))
        assertEquals(listOf("INVALID_ROUTE", "route is required", null), call("setAudioRoute", mapOf("route" to "")))
        val conn = incoming("r1")
        assertEquals(listOf(true), call("markSessionActive", mapOf("channel" to "r1")))
        assertEquals(STATE_ACTIVE, conn.state)
        // Succeeds without a channel argument; here "r1" is the only connection.
        assertEquals(listOf(true), call("setSpeakerphone", mapOf("enabled" to true)))
        assertEquals("speaker", conn.routeState!!["current"])
        // The injected state has the earpiece current and earpiece plus Bluetooth supported, and
        // the next reply reflects this.
        audio(conn, CallAudioState(false, ROUTE_EARPIECE, ROUTE_EARPIECE or CallAudioState.ROUTE_BLUETOOTH))
        assertEquals(routes("earpiece", "earpiece", "bluetooth"), call("getAudioRoutes", mapOf("channel" to "r1")))
        assertEquals(listOf(true), call("setAudioRoute", mapOf("route" to "bluetooth", "channel" to "r1")))
        assertEquals("bluetooth", conn.routeState!!["current"])
        assertEquals(listOf(true), call("endSession", mapOf("channel" to "r1")))
        assertEquals(STATE_DISCONNECTED, conn.state)
        assertTrue(TelecomCalls.connections.isEmpty())
    }

    @Test
    fun earpieceRouteFollowsTheSupportedMask() {
        val conn = incoming("r1")
        // Each probe starts on the speaker, adds the speaker to the given mask, asks for
        // "earpiece", and returns the route the connection locked.
        fun earpieceWith(mask: Int): Any? {
            audio(conn, CallAudioState(false, ROUTE_SPEAKER, mask or ROUTE_SPEAKER))
            call("setAudioRoute", mapOf("route" to "earpiece"))
            return conn.lockedRoute
        }
        assertEquals(ROUTE_EARPIECE, earpieceWith(ROUTE_EARPIECE or ROUTE_WIRED_HEADSET))
        // With no earpiece bit but a wired headset present, the combined wired-or-earpiece route
        // is locked instead. With an empty mask it falls back to ROUTE_EARPIECE.
        assertEquals(CallAudioState.ROUTE_WIRED_OR_EARPIECE, earpieceWith(ROUTE_WIRED_HEADSET))
        assertEquals(ROUTE_EARPIECE, earpieceWith(0))
    }

    @Test
    fun serviceBuildsConnectionsFromBundlesOrStoredState() {
        // A payload bundle passed under "och_payload" gives the session its channel directly.
        val fromPayload = service.onCreateIncomingConnection(null, request("och_payload" to payload.toBundle()))
        assertEquals("r9", (fromPayload as TelecomConnection).session.channel)
        TelecomCalls.payloadsByRoom["r9"] = payload
        // With only a roomId, the stored payload is used and then removed from payloadsByRoom.
        val stored = service.onCreateIncomingConnection(null, request("roomId" to "r9")) as TelecomConnection
        assertEquals("Bo", stored.session.displayName)
        assertTrue(TelecomCalls.payloadsByRoom.isEmpty())
        // An unknown room still returns a connection, but it is already disconnected.
        assertEquals(STATE_DISCONNECTED, service.onCreateIncomingConnection(null, request("roomId" to "r0"))!!.state)
        TelecomCalls.sessionsByRoom["o1"] = TelecomCallSession("o1", "", "5", "X", "voice", "outgoing", true, true)
        // The stored outgoing session "o1" produces an active connection. The second identical
        // request yields a disconnected one.
        val out = service.onCreateOutgoingConnection(null, request()) as TelecomConnection
        assertEquals(STATE_ACTIVE, out.state)
        assertEquals(STATE_DISCONNECTED, service.onCreateOutgoingConnection(null, request()).state)
    }

    @Test
    fun answerOpensMainActivityWithTheCallExtras() {
        TelecomCalls.payloadsByRoom["r9"] = payload
        TelecomCalls.checkSupport(app)
        // The call is added straight through TelecomManager with only a roomId, so the connection
        // is built from the stored payload.
        app.getSystemService(TelecomManager::class.java).addNewIncomingCall(TelecomCalls.buildPhoneAccountHandle(app),
            Bundle().apply { putString("roomId", "r9") })
        val conn = telecom.allowIncomingCall(telecom.lastIncomingCall)!!
        // Answering activates the call and starts MainActivity with the call's extras.
        conn.onAnswer()
        assertEquals(STATE_ACTIVE, conn.state)
        val intent = shadowOf(app).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val extras = main.flutterEngine!!.call("call_notification_sdk/get_intent_extras", "getIntentExtras").value as List<*>
        val b = payload.toBundle()
        // The extras are every string from the payload bundle plus accepted=true.
        assertEquals(b.keySet().associateWith { b.getString(it) } + ("accepted" to true), extras[0])
    }

    @Test
    fun rejectAndDisconnectEndTheCallAndDropItsState() {
        for (end in listOf<(Connection) -> Unit>({ it.onReject() }, { it.onDisconnect() })) {
            val conn = incoming("r1").also(end)
            assertEquals(STATE_DISCONNECTED, conn.state)
            assertTrue(TelecomCalls.connections.isEmpty())
        }
    }

    @Test
    fun collisionsReachTheDartListener() {
        val events = "com.fc.milanova/telecom_events"
        val got = mutableListOf<Any?>()
        engine.dartExecutor.setDartHandler(events) { m, _ -> got.add(m) }
        fun dart(m: String) = engine.dartExecutor.sendFromDart(events, MethodCall(m, null)) {}
        // Dart cancels its listener before the rejection happens. After "listen", the rejection
        // still arrives, so events raised while no listener is attached are held and delivered
        // once Dart listens.
        dart("cancel")
        report("r1")
        telecom.denyIncomingCall(telecom.lastIncomingCall)
        // Events are posted to the main looper, so it has to be idled before they reach the
        // handler.
        shadowOf(Looper.getMainLooper()).idle()
        got.clear()
        dart("listen")
        assertEquals("incoming_connection_rejected", (got.last() as Map<*, *>)["source"])
        report("o1", "outgoing")
        telecom.denyOutgoingCall(telecom.lastOutgoingCall)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("o1", "outgoing_connection_rejected"), (got.last() as Map<*, *>).let { listOf(it["channel"], it["source"]) })
        report("o1", "outgoing")
        // Reporting "o1" again after the denial places a new outgoing call, bringing the count to
        // two.
        assertEquals(2, telecom.allOutgoingCalls.size)
        incoming("r2")
        service.onConnectionServiceFocusLost()
        shadowOf(Looper.getMainLooper()).idle()
        // Losing focus while "r2" exists emits a cellular_collision for that channel. The
        // timestamp varies, so it is removed before comparing.
        assertEquals(mapOf("type" to "cellular_collision", "channel" to "r2", "source" to "connection_service_focus_lost"),
            (got.last() as Map<*, *>) - "timestamp")
    }
}
