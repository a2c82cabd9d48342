package com.fc.milanova

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import plugins.ScreenshotPlugin
import testing.call

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndEveryChannelAnswers() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = activity.flutterEngine!!
        assertTrue(engine.plugins.has(ScreenshotPlugin::class.java))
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
        assertEquals("FAILED", (replies[activity.phoneNumberChannelName] as List<*>)[0])
        // A method a channel does not serve answers notImplemented.
        assertEquals(null, engine.call(activity.screenshotChannelName, "noSuchMethod").value)
    }
}
