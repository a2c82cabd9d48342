/*
 * Drives MainActivity's method channels under Robolectric. Each test builds the activity, calls
 * channel methods through the engine as the Dart side would, and checks both the reply and the
 * Android state the call changed: window flags, audio mode, wake lock, started activities and
 * services. Successful replies are compared as one-element lists.
 */
package app.call

import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioManager
import android.os.PowerManager
import android.os.PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK
import android.provider.Settings
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.core.os.bundleOf
import com.fc.milanova.MainActivity
import com.fc.milanova.OngoingCallForegroundService
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import org.junit.Assert.*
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
    /**
     * Returns the Robolectric controller so tests can drive pause and resume; setup takes the
     * activity through create, start and resume.
     */
    private fun start(i: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, i).setup()
    /**
     * Reads the reply value at once; the phone-number test keeps the reply holder instead, because
     * its answer comes later.
     */
    private fun MainActivity.call(ch: String, m: String, args: Map<String, Any?>? = null) = flutterEngine!!.call(ch, m, args).value
    /**
     * With the infix and binding tighter than !=, this is true when any bit of flag is set in the
     * window flags.
     */
    private fun MainActivity.has(flag: Int) = window.attributes.flags and flag != 0
    /**
     * Launches with an explicit intent whose extras are the given pairs; nested Bundles go through
     * bundleOf as they are.
     */
    private fun launch(vararg e: Pair<String, Any>) = start(Intent(app, MainActivity::class.java).putExtras(bundleOf(*e))).get()

    @Test
    fun phoneNumberHintResultAnswersTheNumberOrNull() {
        // The loop runs twice: once with a result Intent that carries the number, and once with no
        // data, which must answer null.
        val a = start().get()
        val number = Intent().putExtra("phone_number_hint_result", "+15550100")
        // Puts a success Status under the "status" extra, as a hint result Intent carries it.
        SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, number, "status")
        for ((data, expected) in listOf(number to "+15550100", null to null)) {
            val reply = a.flutterEngine!!.call(a.phoneNumberChannelName, "getPhoneNumber")
            assertEquals("FAILED", (reply.value as List<*>)[0]) // Play services absent here
            // As Play services does on a device: the hint PendingIntent goes to the launcher.
            TaskSuccessListener(0, ActionCallback(0, a)).onSuccess(PendingIntent.getActivity(a, 0, Intent(), PendingIntent.FLAG_IMMUTABLE))
            // Completes the launcher's pending request with its own request code, which is what
            // answers the reply held above.
            a.activityResultRegistry.dispatchResult(shadowOf(a).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, data)
            assertEquals(listOf(expected), reply.value)
            // Nothing stays in engineHandler after the answer, so each round of the loop starts
            // the same way.
            assertNull(a.engineHandler)
        }
    }

    @Test
    fun screenshotBlockIsSetClearedAndReappliedOnResume() {
        val c = start()
        val a = c.get()
        a.call(a.screenshotChannelName, "enable")
        // After enable, a pause and resume must leave FLAG_SECURE applied.
        c.pause().resume()
        assertTrue(a.has(FLAG_SECURE))
        a.call(a.screenshotChannelName, "disable")
        assertFalse(a.has(FLAG_SECURE))
        // Set by hand after disable, to show that resume clears it again rather than leaving it.
        a.window.addFlags(FLAG_SECURE)
        c.pause().resume()
        assertFalse(a.has(FLAG_SECURE))
    }

    @Test
    fun ongoingCallStartAndStopReachTheServiceWithArgumentDefaults() {
        val a = start().get()
        a.call(a.ongoingCallChannelName, "startOngoingCall")
        // The channel call must start the service; the test reads the intent that was sent to
        // start it.
        val start = shadowOf(app).nextStartedService
        // With no arguments, the intent must carry the defaults: caller Unknown, type audio, and
        // an empty channel and token.
        assertEquals(listOf("Unknown", "audio", "", ""), listOf("caller_name", "call_type", "channel", "auth_token").map { start.getStringExtra(it) })
        // Feeds the started intent to a real service instance in order to check its foreground
        // notification text.
        val c = Robolectric.buildService(OngoingCallForegroundService::class.java, start).create().startCommand(0, 1)
        assertEquals("Ongoing call with Unknown", shadowOf(c.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf(true), a.call(a.ongoingCallChannelName, "stopOngoingCall"))
        // Stopping sends a second start command, after which the service must stop itself and
        // leave the foreground.
        c.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(c.get()).isStoppedBySelf && shadowOf(c.get()).isForegroundStopped)
    }

    @Test
    fun speakerphoneVoipModeAndReset() {
        val a = start().get()
        val am = a.getSystemService(AudioManager::class.java)
        val ch = a.ongoingCallChannelName
        // Enabling the speaker must also switch the audio mode to communication.
        a.call(ch, "setCallSpeakerphone", mapOf("enabled" to true))
        assertTrue(am.mode == AudioManager.MODE_IN_COMMUNICATION && am.isSpeakerphoneOn)
        a.call(ch, "clearCallSpeakerphone")
        assertFalse(am.isSpeakerphoneOn)
        a.call(ch, "ensureVoipAudioMode", mapOf("speaker" to true))
        assertTrue(am.isSpeakerphoneOn)
        a.call(ch, "ensureVoipAudioMode") // no "speaker": earpiece
        assertFalse(am.isSpeakerphoneOn)
        a.call(ch, "resetCallAudioMode")
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
    }

    @Test
    fun proximityLockOnAndOff() {
        val a = start().get()
        val ch = a.ongoingCallChannelName
        // Marks the proximity wake-lock level as supported so that enableProximityLock can create
        // a lock.
        shadowOf(a.getSystemService(PowerManager::class.java)).setIsWakeLockLevelSupported(PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        // The first enable answers true and stores the wake lock on the activity.
        assertEquals(listOf(true), a.call(ch, "enableProximityLock"))
        val lock = a.proximityWakeLock!!
        a.call(ch, "enableProximityLock") // held: no second lock
        assertTrue(lock === a.proximityWakeLock && lock.isHeld)
        a.call(ch, "disableProximityLock")
        // Disabling releases the lock and drops the activity's reference to it.
        assertTrue(!lock.isHeld && a.proximityWakeLock == null)
    }

    @Test
    fun lockScreenFlagsOnAndOff() {
        val a = start().get()
        val ch = a.ongoingCallChannelName
        a.call(ch, "enableCallLockScreenFlags")
        // Enabling sets show-when-locked, turn-screen-on and keep-screen-on together; clearing
        // must remove all three.
        assertTrue(shadowOf(a).showWhenLocked && shadowOf(a).turnScreenOn && a.has(FLAG_KEEP_SCREEN_ON))
        // With the keyguard unlocked the reply is false, and the flags are cleared all the same.
        assertEquals(listOf(false), a.call(ch, "clearCallLockScreenFlags"))
        assertFalse(shadowOf(a).showWhenLocked || shadowOf(a).turnScreenOn || a.has(FLAG_KEEP_SCREEN_ON))
        // Still locked: the task moves back (moveToBackIfLocked defaults to true).
        shadowOf(a.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertEquals(listOf(true), a.call(ch, "clearCallLockScreenFlags"))
    }

    @Test
    fun batteryExemptionAndAutostartScreens() {
        val a = start().get()
        val ch = a.batteryOptimizationChannelName
        // The app starts out not exempt, so the request that follows opens the system exemption
        // screen.
        assertEquals(listOf(false), a.call(ch, "isIgnoringBatteryOptimizations"))
        a.call(ch, "requestIgnoreBatteryOptimizations")
        val req = shadowOf(a).nextStartedActivity
        // The request intent must carry the exemption action and a package: URI for this app.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to "package:com.fc.milanova", req.action to req.dataString)
        shadowOf(a.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(a.packageName, true)
        assertEquals(listOf(true), a.call(ch, "requestIgnoreBatteryOptimizations")) // exempt: nothing opens
        a.call(ch, "openBatteryOptimizationSettings")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).nextStartedActivity.action)
        // Robolectric resolves any explicit component: the first listed screen opens.
        assertEquals(listOf(true), a.call(ch, "openAutoStartSettings"))
        assertEquals("com.coloros.safecenter", shadowOf(a).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun launchExtrasFlattenedThenCleared() {
        // The nested payload Bundle's entries replace its own key at the top level, next to
        // accepted and avatarUrl.
        val a = launch("payload" to bundleOf("roomId" to "r1", "callerName" to "Ann"), "accepted" to true, "avatarUrl" to "u")
        val ch = a.intentExtrasChannelName
        assertEquals(listOf(mapOf("roomId" to "r1", "callerName" to "Ann", "accepted" to true, "avatarUrl" to "u")), a.call(ch, "getIntentExtras"))
        assertEquals(listOf(true), a.call(ch, "clearIntentExtras"))
        // Once the extras are cleared, the next read answers null.
        assertEquals(listOf(null), a.call(ch, "getIntentExtras"))
    }

    @Test
    fun intentExtrasPrecedence() {
        // No marker key: the pending extras are answered, once.
        val a = launch("note" to "x")
        val ch = a.intentExtrasChannelName
        assertEquals(listOf(mapOf("note" to "x")), a.call(ch, "getIntentExtras"))
        assertEquals(listOf(null), a.call(ch, "getIntentExtras"))
        // Marker keys on the intent win over pending extras, which stay unread.
        val b = launch("roomId" to "r2")
        b.pendingIntentExtras = linkedMapOf("note" to "y")
        assertEquals(listOf(mapOf("roomId" to "r2")), b.call(ch, "getIntentExtras"))
        assertEquals(mapOf("note" to "y"), b.pendingIntentExtras)
    }
}
