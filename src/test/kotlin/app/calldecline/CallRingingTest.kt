/*
 * Tests that an incoming call push makes the helper tell a local test backend the call is ringing.
 * It checks that this happens at most once per channel within a time window, only for users who
 * pass the stored role gate, and with a bearer token read from Flutter's shared preferences. Each
 * test first points CallRingingApiHelper.baseUrl at a freshly started CallBackendServer and clears
 * the per-channel ring times, and the URL is restored afterwards. The POSTs run on the helper's
 * executor, so every test calls drain before it reads the server's recorded requests.
 */
package app.calldecline

import android.content.Context
import android.os.Bundle
import backend.CallBackendServer
import com.fc.milanova.MainActivity
import com.google.firebase.messaging.RemoteMessage
import com.ixdefen.umeeta.call_notification.messaging.CallNotificationFirebaseMessagingService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallRingingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use reads the same preferences file again. Values are written both with
     * and without surrounding double quotes, because the helper strips them with trimQuotes.
     */
    private val prefs get() = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val server = CallBackendServer()
    /**
     * Captured before up() rewrites the URL, so down() can put back the real base.
     */
    private val savedBase = CallRingingApiHelper.baseUrl

    @Before
    fun up() {
        // start() returns the bound port, which becomes part of the local base URL.
        CallRingingApiHelper.baseUrl = "http://127.0.0.1:${server.start()}"
        // Cleared so that a throttle entry left by an earlier test cannot suppress this test's
        // first POST.
        CallRingingApiHelper.lastRingTimes.clear()
        MainActivity.isResumed = false
    }

    @After
    fun down() {
        server.stop()
        CallRingingApiHelper.baseUrl = savedBase
    }

    /** Waits for the POSTs queued on the helper's executor. */
    private fun drain() = CallRingingApiHelper.executor.submit {}.get()

    @Test
    fun agentPushRingsTheBackendOncePerWindow() {
        // A user_role of "0" (quoted) marks the user as an agent. The token "tok" is expected back
        // as "Bearer tok".
        prefs.edit().putString("flutter.user_role", "\"0\"").putString("flutter.access_token", "\"tok\"").commit()
        val push = RemoteMessage(Bundle().apply {
            // receiver_id becomes agent_id in the body, and channel_name keys both the throttle
            // and the server state.
            mapOf("caller_id" to "7", "channel_name" to "room1", "receiver_id" to "9", "call_type" to "voice",
                "video_call_status" to "pending").forEach { (k, v) -> putString(k, v) }
        })
        val fcm = Robolectric.buildService(CallNotificationFirebaseMessagingService::class.java).create().get()
        // The push is delivered twice, but the single() below demands exactly one request.
        repeat(2) { fcm.onMessageReceived(push) }
        drain()
        val req = server.requests.single()
        assertEquals("/api/update-call-ringing", req.path)
        assertEquals("Bearer tok", req.headers["Authorization"])
        assertEquals(mapOf("channel_name" to "room1", "agent_id" to "9", "status" to "ringing"), server.state("room1"))
        // Moving the recorded ring time 5,000 ms into the past places it outside the window, so
        // the third delivery posts again. The window is therefore no longer than 5 s.
        CallRingingApiHelper.lastRingTimes["room1"] = CallRingingApiHelper.lastRingTimes["room1"]!! - 5_000
        fcm.onMessageReceived(push)
        drain()
        assertEquals(2, server.requests.size)
    }

    @Test
    fun agentGateAndStoredAgentId() {
        // user_role "1" overrides role "0" and blocks the POST. Once user_role is removed, role
        // "0" lets the next call through.
        prefs.edit().putString("flutter.role", "0").putString("flutter.user_role", "1").putString("flutter.user_id", "\"u1\"").commit()
        CallRingingApiHelper.notifyCallRinging(app, "c1", "9")
        drain()
        assertTrue(server.requests.isEmpty())
        prefs.edit().remove("flutter.user_role").commit()
        // An empty agent id falls back to the stored user_id, with its quotes trimmed to "u1".
        CallRingingApiHelper.notifyCallRinging(app, "c1", "")
        drain()
        assertEquals("u1", JSONObject(server.requests.single().body).getString("agent_id"))
    }

    @Test
    fun unreachableBackendGivesMinusOneAndFreesTheChannel() {
        prefs.edit().putString("flutter.role", "0").commit()
        // With the server stopped, the POST cannot connect.
        server.stop()
        CallRingingApiHelper.notifyCallRinging(app, "c2", "9")
        drain()
        // A failed POST drops the channel's ring time, so a later push for "c2" is not throttled.
        assertFalse(CallRingingApiHelper.lastRingTimes.containsKey("c2"))
        // A request that gets no HTTP response reports code -1.
        assertEquals(-1, CallRingingApiHelper.postCallRinging(JSONObject(), "t").code)
    }

    @Test
    fun tokenOrderAndTrimQuotes() {
        // Whitespace is trimmed before the quotes are removed. A value that ends up empty gives
        // null.
        assertEquals("abc", CallRingingApiHelper.trimQuotes("  \"abc\" "))
        assertNull(CallRingingApiHelper.trimQuotes("\"\""))
        // Token lookup order is flutter.access_token, then flutter.token, then token. An empty
        // quoted value counts as missing, so "b" wins here.
        prefs.edit().putString("flutter.access_token", "\"\"").putString("flutter.token", "b").putString("token", "c").commit()
        assertEquals("b", CallRingingApiHelper.getToken(app))
        prefs.edit().remove("flutter.token").commit()
        assertEquals("c", CallRingingApiHelper.getToken(app))
    }
}
