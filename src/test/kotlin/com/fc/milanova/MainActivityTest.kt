/*
 * Launches MainActivity under Robolectric and checks that its Flutter engine has ScreenshotPlugin
 * and that each of its method channels replies to one representative method. It then checks that
 * only an intent carrying a room id makes the activity show over the lock screen, judged either by
 * the runtime flag or by the manifest flag.
 */
package com.fc.milanova

import android.content.Intent
import android.content.pm.ActivityInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import plugins.ScreenshotPlugin
import testing.call

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndEveryChannelAnswers() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = activity.flutterEngine!!
        assertTrue(engine.plugins.has(ScreenshotPlugin::class.java))
        // One method per channel. Every reply must be a list (a success or an error envelope), so
        // a channel that answered nothing or notImplemented would fail.
        val replies = mapOf(
            activity.phoneNumberChannelName to "getPhoneNumber",
            activity.screenshotChannelName to "disable",
            activity.ongoingCallChannelName to "disableProximityLock",
            activity.batteryOptimizationChannelName to "isIgnoringBatteryOptimizations",
            activity.telecomChannelName to "endSession",
            activity.intentExtrasChannelName to "getIntentExtras",
            activity.telecomEventsChannelName to "listen",
        ).mapValues { (channel, method) -> engine.call(channel, method).value }
        assertTrue(replies.toString(), replies.values.all { it is List<*> })
        // getPhoneNumber answers with the error code "FAILED" in this environment.
        assertEquals("FAILED", (replies[activity.phoneNumberChannelName] as List<*>)[0])
        // A method a channel does not serve answers notImplemented.
        assertEquals(null, engine.call(activity.screenshotChannelName, "noSuchMethod").value)
    }

    @Test
    fun onlyACallLaunchShowsOverTheLockScreen() {
        fun showsWhenLocked(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().let {
            // Showing over the lock screen can come from the runtime setting or from the declared
            // activity flag, so either one counts.
            shadowOf(it).showWhenLocked || it.packageManager.getActivityInfo(it.componentName, 0).flags and
                ActivityInfo.FLAG_SHOW_WHEN_LOCKED != 0
        }
        val launch = Intent(Intent.ACTION_MAIN).setClassName("com.fc.milanova", MainActivity::class.java.name)
        assertEquals(false, showsWhenLocked(launch))
        // A copy of the plain launch intent that differs only by the "roomId" extra.
        assertEquals(true, showsWhenLocked(Intent(launch).putExtra("roomId", "r1")))
    }
}
