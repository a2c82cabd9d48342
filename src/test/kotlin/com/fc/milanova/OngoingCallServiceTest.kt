/*
 * Tests OngoingCallForegroundService. The START_CALL_FG action shows foreground notification 9001,
 * with a title chosen by call_type and text naming the caller, holds a wake lock, and arms a
 * two-hour timeout that a repeated start resets. The STOP_CALL_FG action disconnects the channel's
 * TelecomConnection and stops the service, and a start with no action stops it at once. Removing
 * the task posts an end-call request to a local backend, but only when both a channel and an auth
 * token were supplied.
 */
package com.fc.milanova

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telecom.Connection
import app.calldecline.CallRingingApiHelper
import app.telecom.TelecomCallSession
import app.telecom.TelecomCalls
import app.telecom.TelecomConnection
import backend.CallBackendServer
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OngoingCallServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun intent(action: String?) = Intent(app, OngoingCallForegroundService::class.java).setAction(action)
    /**
     * Builds the service with the START action and string extras, then runs onCreate and
     * onStartCommand with start id 1.
     */
    private fun started(vararg extras: Pair<String, String>) = Robolectric.buildService(
        OngoingCallForegroundService::class.java,
        intent("com.fc.milanova.action.START_CALL_FG").apply { extras.forEach { putExtra(it.first, it.second) } },
    ).create().startCommand(0, 1)

    @Test
    fun startShowsNotificationHoldsWakeLockAndArmsOneTimeout() {
        // No call_type is given, so the title below shows the voice label as the default.
        val c = started("caller_name" to "Bob")
        val s = shadowOf(c.get())
        val n = s.lastForegroundNotification
        assertEquals(9001, s.lastForegroundNotificationId)
        assertEquals("Voice call in progress", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ongoing call with Bob", n.extras.getString(Notification.EXTRA_TEXT))
        // The notification's channel must exist, which means the service created it.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(n.channelId))
        assertTrue(c.get().wakeLock!!.isHeld)
        val main = shadowOf(Looper.getMainLooper())
        main.idleFor(Duration.ofHours(1))
        c.startCommand(0, 2) // re-arms the two hours instead of adding a second timer
        // The timer was reset at 60 min, so it is now due at 180 min. At 121 min the first timer
        // would already have fired had it survived, yet the service is still running.
        main.idleFor(Duration.ofMinutes(61))
        assertFalse(s.isStoppedBySelf)
        // At 181 min the reset timeout has fired and the service has stopped itself.
        main.idleFor(Duration.ofMinutes(60))
        assertTrue(s.isStoppedBySelf)
        // Stopping on timeout releases the wake lock and clears the field.
        assertNull(c.get().wakeLock)
    }

    @Test
    fun labelPerCallType() {
        for ((type, title) in listOf("video" to "Video call in progress", "voice" to "Voice call in progress")) {
            val n = shadowOf(started("call_type" to type).get()).lastForegroundNotification
            assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE))
        }
    }

    @Test
    fun stopDisconnectsTheTelecomCallAndStops() {
        // Registered under "room1" in the shared map, as the Telecom code would, so that STOP can
        // find it.
        val conn = TelecomConnection(app, TelecomCallSession("room1", "", "", "x", "voice", "incoming", true, false), null)
        TelecomCalls.connections["room1"] = conn
        val c = started("channel" to "room1")
        // The same service receives the STOP intent as start id 2.
        c.withIntent(intent("com.fc.milanova.action.STOP_CALL_FG")).startCommand(0, 2)
        assertEquals(Connection.STATE_DISCONNECTED, conn.state)
        assertFalse(TelecomCalls.connections.containsKey("room1"))
        assertTrue(shadowOf(c.get()).isStoppedBySelf && shadowOf(c.get()).isForegroundStopped)
    }

    @Test
    fun startWithoutActionStops() {
        val c = Robolectric.buildService(OngoingCallForegroundService::class.java, intent(null)).create().startCommand(0, 1)
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
    }

    @Test
    fun taskRemovedPostsCallEndOnlyWithChannelAndToken() {
        val server = CallBackendServer()
        val base = CallRingingApiHelper.baseUrl
        CallRingingApiHelper.baseUrl = "http://127.0.0.1:${server.start()}"
        try {
            // With only a channel, or only a token, no request is sent. The exact count of one
            // below proves that neither posted.
            started("channel" to "room0").get().onTaskRemoved(null)
            started("auth_token" to "t0").get().onTaskRemoved(null)
            val svc = started("channel" to "room1", "caller_id" to "7", "receiver_id" to "9", "call_type" to "video", "auth_token" to "tok").get()
            svc.onTaskRemoved(null) // as Android does when the app is swiped away
            assertTrue(shadowOf(svc).isStoppedBySelf)
            val until = System.currentTimeMillis() + 5000
            // The POST runs on another thread, so the test polls for up to 5 s, then waits 100 ms
            // more so that a stray second request would still be counted.
            while (server.requests.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
            Thread.sleep(100)
            assertEquals(1, server.requests.size)
            val r = server.requests[0]
            assertEquals("/api/end-call" to "Bearer tok", r.path to r.headers["Authorization"])
            val body = JSONObject(r.body)
            assertEquals(listOf("room1", "7", "9", "video"), listOf("channel_name", "caller_id", "receiver_id", "call_type").map(body::getString))
            // The backend records the room as "ended" after the end-call request.
            assertEquals("ended", server.state("room1")!!["status"])
        } finally {
            CallRingingApiHelper.baseUrl = base
            server.stop()
        }
    }
}
