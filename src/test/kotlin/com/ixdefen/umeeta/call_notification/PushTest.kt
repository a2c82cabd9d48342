/*
 * Drives the incoming-call push path end to end under Robolectric. Each test hands a data map to
 * the Firebase messaging service and drains the main looper. It then checks where the call went: a
 * Telecom incoming-call record, the started call-notification service and its foreground
 * notification, the incoming-call screen, or CALL_ENDED broadcasts. Two TelecomManager shadows
 * force the notification path, one failing account registration and one failing the incoming call
 * itself. The state that the controller and TelecomCalls hold is cleared before every test,
 * because it is not owned by a test instance and would otherwise carry rooms from one test into
 * the next.
 */
package com.ixdefen.umeeta.call_notification

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.widget.Button
import android.widget.TextView
import app.telecom.TelecomCalls
import calldata.CallEventType
import callnotification.CallNotificationController
import com.fc.milanova.MainActivity
import com.fc.milanova.R
import com.google.firebase.messaging.RemoteMessage
import com.ixdefen.umeeta.call_notification.messaging.CallNotificationFirebaseMessagingService
import com.ixdefen.umeeta.call_notification.messaging.CallNotificationFirebaseMessagingService.Companion.buildCallerCallPayload
import com.ixdefen.umeeta.call_notification.messaging.CallNotificationFirebaseMessagingService.Companion.buildLegacyCallPayload
import com.ixdefen.umeeta.call_notification.service.CallNotificationService
import com.ixdefen.umeeta.call_notification.ui.IncomingCallActivity
import java.time.Duration
import json.JsonSerializer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager

/** A device where the self-managed phone account can't be registered: Telecom is unsupported. */
@Implements(TelecomManager::class)
class NoTelecom : ShadowTelecomManager() {
    /**
     * Account registration throws here, so tests using this shadow expect the call to ring through
     * the notification service instead of Telecom.
     */
    @Implementation
    public override fun registerPhoneAccount(account: PhoneAccount) = throw SecurityException("no self-managed calls")
}

/** A phone account that registers but whose incoming calls Telecom refuses. */
@Implements(TelecomManager::class)
class RefusingTelecom : ShadowTelecomManager() {
    /**
     * Registration succeeds but handing over the call throws; the refusal test checks that the
     * attempted hand-off leaves nothing behind in TelecomCalls.
     */
    @Implementation
    public override fun addNewIncomingCall(handle: PhoneAccountHandle, extras: Bundle) = throw SecurityException("account disabled")
}

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use looks up the shadow of the current TelecomManager service again.
     */
    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))
    /**
     * The base pending-call push; tests spread it into push and may append a pair to override a
     * key, e.g. "channel_name" to "room3", since the later putString on the same key replaces the
     * earlier one in the Bundle.
     */
    private val call = arrayOf(
        "caller_id" to "7", "caller_name" to "Ann", "caller_image" to "http://img/a.png", "channel_name" to "room1",
        "receiver_id" to "9", "call_type" to "video", "video_call_status" to "pending",
    )

    @Before
    fun reset() {
        // The foreground test resumes MainActivity and expects a push arriving then to show
        // nothing, so this flag must start false in every other test.
        MainActivity.isResumed = false
        CallNotificationController.currentPayload = null
        CallNotificationController.statuses.clear()
        TelecomCalls.connections.clear()
        TelecomCalls.payloadsByRoom.clear()
        TelecomCalls.callStates.clear()
    }

    /**
     * A fresh messaging service is created for each push, and the RemoteMessage is built from a
     * Bundle of string pairs; idling the main looper afterwards runs whatever the service posted,
     * so assertions see its effects.
     */
    private fun push(vararg kv: Pair<String, String>) {
        Robolectric.buildService(CallNotificationFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { kv.forEach { (k, v) -> putString(k, v) } }))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Every CALL_ENDED broadcast so far, in send order, as its roomId extra; the shadow keeps
     * broadcasts for the whole test, so the list only grows.
     */
    private fun endedRooms() = shadowOf(app).broadcastIntents
        .filter { it.action == CallNotificationController.ACTION_CALL_ENDED }.map { it.getStringExtra("roomId") }

    /** The call-notification service as Android starts it, and the screen its full-screen intent opens. */
    private fun ring(): Pair<Notification, IncomingCallActivity> {
        // Takes the service start the push queued and runs onStartCommand, so the service posts
        // its foreground notification; it then opens the incoming-call activity from the intent
        // saved in that notification's full-screen PendingIntent.
        val svc = Robolectric.buildService(CallNotificationService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val n = shadowOf(svc).lastForegroundNotification
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(n.fullScreenIntent).savedIntent)
            .setup().get()
        return n to screen
    }

    /**
     * Each call takes one stop request off the shadow's queue, so repeat(3) asserts three separate
     * stops.
     */
    private fun assertStopped() =
        assertEquals(CallNotificationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

    @Test
    @Config(shadows = [NoTelecom::class])
    fun withoutTelecomTheCallRingsAndAcceptOpensMainActivity() {
        push(*call)
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("incoming_calls_managed_silent")
        assertEquals(NotificationManager.IMPORTANCE_MAX, channel.importance)
        val (n, screen) = ring()
        assertEquals(channel.id, n.channelId)
        assertEquals("Ann", screen.findViewById<TextView>(R.id.caller_name).text.toString())
        assertEquals("Decline", screen.findViewById<Button>(R.id.decline_button).text.toString())
        // Accept starts MainActivity with accepted set and finishes the screen; the service stop
        // is asserted only after MainActivity has been set up from that intent.
        screen.findViewById<Button>(R.id.accept_button).performClick()
        val open = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra("accepted", false))
        // roomId and callId both come from channel_name "room1", avatarUrl from caller_image, and
        // the caller name travels inside the payload bundle.
        assertEquals(listOf("room1", "room1", "http://img/a.png", "Ann"), listOf(open.getStringExtra("roomId"),
            open.getStringExtra("callId"), open.getStringExtra("avatarUrl"), open.getBundleExtra("payload")!!.getString("callerName")))
        assertTrue(screen.isFinishing)
        Robolectric.buildActivity(MainActivity::class.java, open).setup()
        assertStopped()
    }

    @Test
    fun withTelecomTheCallIsHandedToTelecom() {
        push(*call)
        val record = telecom.lastIncomingCall
        assertEquals("room1", record.extras.getBundle("och_payload")!!.getString("roomId"))
        // No service start means the Telecom path rings without the notification service; the
        // connection shows up in TelecomCalls only once Telecom allows the call.
        assertNull(shadowOf(app).nextStartedService)
        telecom.allowIncomingCall(record)
        assertTrue(TelecomCalls.connections.containsKey("room1"))
    }

    @Test
    @Config(shadows = [RefusingTelecom::class])
    fun aRefusedTelecomCallLeavesNoStateAndRingsByNotification() {
        push(*call)
        // The failed hand-off must leave neither a call state nor a payload for the room, and the
        // call falls back to starting the notification service.
        assertFalse(TelecomCalls.callStates.containsKey("room1") || TelecomCalls.payloadsByRoom.containsKey("room1"))
        assertEquals(CallNotificationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun declineAndTimeoutEndTheTelecomCall() {
        // Both passes reuse room1, so the second pass also shows that a new connection can be made
        // after the first one was removed.
        for (decline in listOf(true, false)) {
            push(*call)
            // For a self-managed call, Telecom asks the connection to show its own incoming UI
            // this way; here that leads to the service start that ring() consumes.
            val conn = telecom.allowIncomingCall(telecom.lastIncomingCall)!!.also { it.onShowIncomingCallUi() }
            val screen = ring().second
            // Thirty seconds of main-looper time reaches the ring timeout, which disconnects as
            // MISSED rather than REJECTED.
            if (decline) screen.findViewById<Button>(R.id.decline_button).performClick()
            else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            assertEquals(Connection.STATE_DISCONNECTED, conn.state)
            assertEquals(if (decline) DisconnectCause.REJECTED else DisconnectCause.MISSED, conn.disconnectCause.code)
            assertFalse(TelecomCalls.connections.containsKey("room1"))
        }
    }

    @Test
    @Config(shadows = [NoTelecom::class])
    fun timeoutEndedPushAndDeclineEndTheShownCall() {
        // The appended pair makes this call room3; after it times out as missed, room1 is ended
        // remotely by a Hangup push (cancelled, screen finished) and room2 is declined locally.
        push(*call, "channel_name" to "room3")
        ring()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(CallEventType.missed, CallNotificationController.statuses["room3"])

        push(*call)
        val screen = ring().second
        push("call_type" to "voice", "video_call_status" to "Hangup", "channel_name" to "room1")
        assertEquals(CallEventType.cancelled, CallNotificationController.statuses["room1"])
        assertTrue(screen.isFinishing)

        push(*call, "channel_name" to "room2")
        ring().second.findViewById<Button>(R.id.decline_button).performClick()
        assertEquals(CallEventType.declined, CallNotificationController.statuses["room2"])
        // Broadcasts follow the order in which the calls ended: timeout, remote hangup, local
        // decline.
        assertEquals(listOf("room3", "room1", "room2"), endedRooms())
        repeat(3) { assertStopped() }
    }

    @Test
    fun roomIdFallbacks() {
        // Traced: a blank channel_name falls back to call_id (r2); the video push with an empty
        // roomId ends with an empty room id instead of call_id; the notify_type push, with blank
        // channel_name and roomId, uses call_id trimmed to r4.
        push("call_type" to "voice", "video_call_status" to "ended", "channel_name" to "", "call_id" to "r2")
        push("call_type" to "video", "video_call_status" to "ended", "roomId" to "", "call_id" to "r3")
        push("notify_type" to "1", "channel_name" to " ", "roomId" to "", "call_id" to " r4 ", "start_time" to "1600000000")
        assertEquals(listOf("r2", "", "r4"), endedRooms())
        // Ended pushes for calls that were never shown record no status.
        assertTrue(CallNotificationController.statuses.isEmpty())
    }

    @Test
    fun staleOffersAreMissedInEveryStartTimeUnit() {
        // The same past start time given as seconds, milliseconds and an ISO instant each ends
        // room1 at once instead of ringing, and none reaches Telecom.
        for (t in listOf("1600000000", "1600000000000", "2020-09-13T12:26:40Z")) push(*call, "start_time" to t)
        assertEquals(listOf("room1", "room1", "room1"), endedRooms())
        assertTrue(telecom.allIncomingCalls.isEmpty())
        // A start later than the clock is fresh: 4102444800 is seconds (year 2100), not milliseconds.
        push("notify_type" to "1", "chat_id" to "42", "message" to "Incoming video call", "start_time" to "4102444800")
        // An unparseable start_time still rings; the legacy notify_type push rings with chat_id 42
        // as its room.
        push(*call, "start_time" to "soon")
        assertEquals(listOf("42", "room1"), telecom.allIncomingCalls.map { it.extras.getBundle("och_payload")!!.getString("roomId") })
    }

    @Test
    fun chatNonCallAndForegroundPushesAreNotShown() {
        // A chat_message type, a push with no call fields and an accepted status each stay off the
        // call path; once MainActivity is resumed, even the pending call push shows nothing and
        // ends nothing.
        push("type" to "chat_message", "call_type" to "voice", "video_call_status" to "pending", "channel_name" to "c1")
        push("conversationId" to "c2", "sender_id" to "5", "message" to "Incoming video call")
        push("call_type" to "voice", "video_call_status" to "accepted", "channel_name" to "c3")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        push(*call)
        assertTrue(telecom.allIncomingCalls.isEmpty())
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(endedRooms().isEmpty())
    }

    @Test
    fun payloadBuilders() {
        // The legacy builder maps a message mentioning video to call_video, chat_id to roomId and
        // opponent_id to receiverId, and a missing caller name becomes Unknown; metadata is a
        // brace-wrapped list whose channelName joins chat_type and chat_id with an underscore
        // (group_42).
        val legacy = buildLegacyCallPayload(hashMapOf("message" to "Incoming video call", "chat_id" to "42",
            "chat_type" to "group", "sender_id" to "5", "opponent_id" to "8"))
        assertEquals(listOf("call_video", "42", "8", "Unknown"), listOf(legacy["type"], legacy["roomId"], legacy["receiverId"], legacy["callerName"]))
        assertEquals("{channelName: group_42, chat_id: 42, sender_id: 5, opponent_id: 8, chat_type: group}", legacy["metadata"])
        // With no message, the media type defaults to audio.
        assertEquals("audio", buildLegacyCallPayload(hashMapOf("chat_id" to "1"))["mediaType"])
        val caller = buildCallerCallPayload(hashMapOf("caller_id" to "7", "channel_name" to "room1", "call_type" to "video_call"))
        // call_type video_call gives mediaType video, and a missing receiver_id gives an empty
        // receiverId.
        assertEquals(listOf("room1", "room1", "video", ""), listOf(caller["roomId"], caller["callId"], caller["mediaType"], caller["receiverId"]))
        val payload = JsonSerializer.toCallPayload(caller)
        assertEquals(caller["metadata"], payload.metadata)
        // A payload survives a Bundle round trip unchanged, while the payload built from an empty
        // legacy map is rejected with IllegalArgumentException.
        assertEquals(payload, JsonSerializer.fromBundle(payload.toBundle()))
        assertThrows(IllegalArgumentException::class.java) { JsonSerializer.toCallPayload(buildLegacyCallPayload(hashMapOf())) }
    }
}
