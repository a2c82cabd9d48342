package app.call

import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import com.fc.milanova.MainActivity
import com.fc.milanova.OngoingCallForegroundService
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.call

@RunWith(RobolectricTestRunner::class)
class MethodChannelsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun MainActivity.call(ch: String, m: String, args: Map<String, Any?>? = null) =
        flutterEngine!!.call(ch, m, args).value
    private fun MainActivity.secure() = window.attributes.flags and FLAG_SECURE != 0

    @Test
    fun phoneNumberHintResultAnswersTheNumberOrNull() {
        val a = start().get()
        for ((data, expected) in listOf(
            Intent().putExtra("phone_number_hint_result", "+15550100")
                .also { SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, it, "status") } to "+15550100",
            null to null,
        )) {
            val reply = a.flutterEngine!!.call(a.phoneNumberChannelName, "getPhoneNumber")
            // The failure comes from a Play services thread, then the main thread.
            val until = System.currentTimeMillis() + 5000
            while (!reply.received && System.currentTimeMillis() < until) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
            assertEquals("FAILED", (reply.value as List<*>)[0]) // Play services absent here
            // As Play services does on a device: the hint PendingIntent goes to the launcher.
            TaskSuccessListener(0, ActionCallback(0, a))
                .onSuccess(PendingIntent.getActivity(a, 0, Intent(), PendingIntent.FLAG_IMMUTABLE))
            val code = shadowOf(a).lastIntentSenderRequest.requestCode
            a.activityResultRegistry.dispatchResult(code, Activity.RESULT_OK, data)
            assertEquals(listOf(expected), reply.value)
            assertNull(a.engineHandler)
        }
    }

    @Test
    fun screenshotBlockIsSetClearedAndReappliedOnResume() {
        val c = start()
        val a = c.get()
        assertEquals(listOf(true), a.call(a.screenshotChannelName, "enable"))
        c.pause().resume()
        assertTrue(a.secure())
        a.call(a.screenshotChannelName, "disable")
        assertFalse(a.secure())
        a.window.addFlags(FLAG_SECURE)
        c.pause().resume()
        assertFalse(a.secure())
    }

    @Test
    fun ongoingCallStartAndStopReachTheService() {
        val a = start().get()
        a.call(a.ongoingCallChannelName, "startOngoingCall", mapOf("callerName" to "Ann", "callType" to "video"))
        val startIntent = shadowOf(app).nextStartedService
        val c = Robolectric.buildService(OngoingCallForegroundService::class.java, startIntent).create().startCommand(0, 1)
        val n = shadowOf(c.get()).lastForegroundNotification
        assertEquals("Video call in progress", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf(true), a.call(a.ongoingCallChannelName, "stopOngoingCall"))
        c.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        assertTrue(shadowOf(c.get()).isForegroundStopped)
    }

    @Test
    fun startOngoingCallArgumentDefaults() {
        val a = start().get()
        a.call(a.ongoingCallChannelName, "startOngoingCall")
        val x = shadowOf(app).nextStartedService.extras!!
        assertEquals(listOf("Unknown", "audio", "", ""), listOf("caller_name", "call_type", "channel", "auth_token").map { x.getString(it) })
    }

    @Test
    fun speakerphoneVoipModeAndReset() {
        val a = start().get()
        val am = a.getSystemService(AudioManager::class.java)
        val ch = a.ongoingCallChannelName
        a.call(ch, "setCallSpeakerphone", mapOf("enabled" to true))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        assertTrue(am.isSpeakerphoneOn)
        a.call(ch, "clearCallSpeakerphone")
        assertFalse(am.isSpeakerphoneOn)
        a.call(ch, "ensureVoipAudioMode", mapOf("speaker" to true))
        assertTrue(am.isSpeakerphoneOn)
        a.call(ch, "ensureVoipAudioMode")
        assertFalse(am.isSpeakerphoneOn)
        assertEquals(listOf(true), a.call(ch, "resetCallAudioMode"))
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
    }

    @Test
    fun proximityLockOnAndOff() {
        val a = start().get()
        val pm = shadowOf(a.getSystemService(PowerManager::class.java))
        pm.setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, false)
        assertEquals(listOf(false), a.call(a.ongoingCallChannelName, "enableProximityLock"))
        pm.setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        assertEquals(listOf(true), a.call(a.ongoingCallChannelName, "enableProximityLock"))
        val lock = a.proximityWakeLock!!
        a.call(a.ongoingCallChannelName, "enableProximityLock")
        assertTrue(lock === a.proximityWakeLock && lock.isHeld)
        a.call(a.ongoingCallChannelName, "disableProximityLock")
        assertFalse(lock.isHeld)
        assertNull(a.proximityWakeLock)
    }

    @Test
    fun lockScreenFlagsOnAndOff() {
        val a = start().get()
        val ch = a.ongoingCallChannelName
        a.call(ch, "enableCallLockScreenFlags")
        assertTrue(shadowOf(a).showWhenLocked && shadowOf(a).turnScreenOn)
        assertTrue(a.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(listOf(false), a.call(ch, "clearCallLockScreenFlags"))
        assertFalse(shadowOf(a).showWhenLocked || shadowOf(a).turnScreenOn)
        assertTrue(a.window.attributes.flags and FLAG_KEEP_SCREEN_ON == 0)
        // Still locked: the task moves back unless asked not to.
        shadowOf(a.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertEquals(listOf(false), a.call(ch, "clearCallLockScreenFlags", mapOf("moveToBackIfLocked" to false)))
        assertEquals(listOf(true), a.call(ch, "clearCallLockScreenFlags"))
    }

    @Test
    fun batteryExemptionAndAutostartScreens() {
        val a = start().get()
        val ch = a.batteryOptimizationChannelName
        assertEquals(listOf(false), a.call(ch, "isIgnoringBatteryOptimizations"))
        a.call(ch, "requestIgnoreBatteryOptimizations")
        val req = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, req.action)
        assertEquals("package:com.fc.milanova", req.dataString)
        shadowOf(a.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(a.packageName, true)
        assertEquals(listOf(true), a.call(ch, "isIgnoringBatteryOptimizations"))
        a.call(ch, "requestIgnoreBatteryOptimizations")
        assertNull(shadowOf(a).nextStartedActivity)
        a.call(ch, "openBatteryOptimizationSettings")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).nextStartedActivity.action)
        // Robolectric resolves any explicit component: the first listed screen opens.
        assertEquals(listOf(true), a.call(ch, "openAutoStartSettings"))
        assertEquals("com.coloros.safecenter", shadowOf(a).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun launchExtrasFlattenedThenCleared() {
        val payload = Bundle().apply { putString("roomId", "r1"); putString("callerName", "Ann") }
        val a = start(Intent(app, MainActivity::class.java).putExtra("payload", payload)
            .putExtra("accepted", true).putExtra("avatarUrl", "u")).get()
        val ch = a.intentExtrasChannelName
        val expected = mapOf("roomId" to "r1", "callerName" to "Ann", "accepted" to true, "avatarUrl" to "u")
        assertEquals(listOf(expected), a.call(ch, "getIntentExtras"))
        assertEquals(listOf(true), a.call(ch, "clearIntentExtras"))
        assertEquals(listOf(null), a.call(ch, "getIntentExtras"))
    }

    @Test
    fun intentExtrasPrecedence() {
        // No marker key: the pending extras are answered, once.
        val a = start(Intent(app, MainActivity::class.java).putExtra("note", "x")).get()
        val ch = a.intentExtrasChannelName
        assertEquals(listOf(mapOf("note" to "x")), a.call(ch, "getIntentExtras"))
        assertEquals(listOf(null), a.call(ch, "getIntentExtras"))
        // Marker keys on the intent win over pending extras, which stay unread.
        val b = start(Intent(app, MainActivity::class.java).putExtra("roomId", "r2")).get()
        b.pendingIntentExtras = linkedMapOf("note" to "y")
        assertEquals(listOf(mapOf("roomId" to "r2")), b.call(ch, "getIntentExtras"))
        assertEquals(mapOf("note" to "y"), b.pendingIntentExtras)
    }
}
