package com.fc.milanova

import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import callnotification.CallNotificationController
import app.call.CallMethodHandler
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import plugins.ScreenshotPlugin
import app.telecom.TelecomCollisionBridge
import app.telecom.TelecomCalls
import java.util.LinkedHashMap

class MainActivity : FlutterFragmentActivity() {

    /**
     * onResume reapplies or clears FLAG_SECURE from this flag, so a change here reaches the window
     * at the next resume unless the window flags are also set directly.
     */
    var screenshotRestricted = false
    val phoneNumberChannelName = "phone_number"
    var engineHandler: MethodChannel.Result? = null
    val screenshotChannelName = "screenshot_restriction"
    val intentExtrasChannelName = "call_notification_sdk/get_intent_extras"
    /**
     * Replaced only when a new intent yields at least one kept value, so an intent with no usable
     * extras leaves the previous map in place.
     */
    var pendingIntentExtras: LinkedHashMap<String, Any?>? = null
    val ongoingCallChannelName = "com.fc.milanova/ongoing_call"
    val batteryOptimizationChannelName = "com.fc.milanova/battery_optimization"
    val telecomChannelName = "com.fc.milanova/telecom"
    val telecomEventsChannelName = "com.fc.milanova/telecom_events"
    var permissionLauncher: ActivityResultLauncher<IntentSenderRequest>? = null

    /**
     * Each channel name must match the name used on the Dart side. The integer passed to
     * CallMethodHandler differs per channel.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // Phone number channel
        MethodChannel(messenger, phoneNumberChannelName)
            .setMethodCallHandler(CallMethodHandler(this, 1))

        // Screenshot restriction channel
        MethodChannel(messenger, screenshotChannelName)
            .setMethodCallHandler(CallMethodHandler(this, 2))

        // Ongoing call channel
        MethodChannel(messenger, ongoingCallChannelName)
            .setMethodCallHandler(CallMethodHandler(this, 3))

        // Battery optimization channel
        MethodChannel(messenger, batteryOptimizationChannelName)
            .setMethodCallHandler(CallMethodHandler(this, 4))

        // Telecom channel and its event stream
        MethodChannel(messenger, telecomChannelName)
            .setMethodCallHandler(CallMethodHandler(this, 5))
        EventChannel(messenger, telecomEventsChannelName)
            .setStreamHandler(TelecomCollisionBridge)

        flutterEngine.plugins.add(ScreenshotPlugin())

        // Intent extras channel
        MethodChannel(messenger, intentExtrasChannelName)
            .setMethodCallHandler(CallMethodHandler(this, 6))
    }

    companion object {
        /**
         * Shared by every instance and written on the main thread in onPause/onResume. Volatile
         * makes the latest value visible to readers on other threads.
         */
        @Volatile
        var isResumed: Boolean = false
    }

    var proximityWakeLock: PowerManager.WakeLock? = null

    /**
     * Puts the audio into communication mode and turns the speakerphone on or off.
     */
    fun configureVoipAudioMode(enabled: Boolean) {
        try {
            TelecomCalls.setSpeakerphone(null, enabled)
            val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
            // The mode is written only when it differs, so a repeated call does not switch the
            // audio mode again.
            if (audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            }
            if (enabled) {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = true
            } else {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = false
            }
            Log.d(
                "MainActivity",
                "VoIP audio: mode=IN_COMMUNICATION speaker=$enabled amSpeaker=${audioManager.isSpeakerphoneOn} btSco=${audioManager.isBluetoothScoOn} wired=${audioManager.isWiredHeadsetOn}",
            )
        } catch (e: Exception) {
            // Failures are logged and swallowed, so callers never see an exception, but the audio
            // state may then be only partly applied.
            Log.w("MainActivity", "configureVoipAudioMode failed", e)
        }
    }

    // ── Lock-screen / screen-on helpers ──────────────────────────────────────
    /**
     * Ensure the activity shows over the lock screen and keeps the screen on.
     * On Android 8.1+ (SDK 27) we use the setShowWhenLocked / setTurnScreenOn
     * APIs; on older devices the equivalent window flags are used.
     */
    fun enableLockScreenPresentation() {
        // O_MR1 is API 27.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Applied on every API level, and this activity never clears it.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // Releases the proximity wake lock if one is held.
    fun releaseProximityWakeLock() {
        val wl = proximityWakeLock ?: return
        // The field is cleared before releasing, so a second call, such as from onDestroy, does
        // nothing even if release throws.
        proximityWakeLock = null
        try {
            if (wl.isHeld) {
                // With this flag the screen stays off until the proximity sensor reports nothing
                // near, rather than turning on at once.
                wl.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
                Log.d("MainActivity", "Proximity wake lock released")
            }
        } catch (e: Exception) {
            Log.w("MainActivity", "Failed to release proximity wake lock", e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be registered before the activity is started.
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(),
            CallMethodHandler(this, 0),
        )
        Log.d("MainActivity", "onCreate called")

        // Log intent extras for debugging call detection
        val keys = intent?.extras?.keySet()
        Log.d("MainActivity", "Intent extras keys: $keys")

        // Make the activity show over the lock screen when the intent carries call info.
        val hasCallExtras = intent?.extras?.let {
            // Any one of these keys marks a call intent. Values are not checked, so a key mapped
            // to null still counts.
            it.containsKey("accepted") || it.containsKey("roomId") || it.containsKey("callId")
        } ?: false

        if (hasCallExtras) {
            Log.d("MainActivity", "Call intent detected - enabling lock screen presentation")

            // Stop the call notification service.
            try {
                // A failure here is only logged, and lock-screen presentation still goes ahead.
                CallNotificationController.stopService()
            } catch (e: Exception) {
                Log.w("MainActivity", "stopCallNotificationService", e)
            }

            // Show on lock screen + wake the screen
            enableLockScreenPresentation()
        }

        // Keep the extras for Flutter to read.
        val bundle = intent?.extras
        if (bundle != null) {
            val map = LinkedHashMap<String, Any?>()
            for (key in bundle.keySet()) {
                val value = bundle.get(key)
                // Only strings, ints, longs, booleans and bundles are kept
                when (value) {
                    is String, is Int, is Long, is Boolean, is Bundle -> map[key] = value
                    else -> { /* Skip */ }
                }
            }
            // An intent whose extras were all dropped keeps the earlier pendingIntentExtras.
            if (map.isNotEmpty()) pendingIntentExtras = map
        }
    }

    override fun onDestroy() {
        // Always release the proximity wake lock if the activity is destroyed.
        releaseProximityWakeLock()
        // The wake lock is released before super.onDestroy, while the activity is still valid.
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, getIntent() would keep returning the intent that created the activity
        // rather than the new call intent.
        setIntent(intent)

        // Same logic as onCreate for calls arriving while the activity is alive
        val hasCallExtras = intent.extras?.let {
            it.containsKey("accepted") || it.containsKey("roomId") || it.containsKey("callId")
        } ?: false

        if (hasCallExtras) {
            try {
                CallNotificationController.stopService()
            } catch (e: Exception) {
                Log.w("MainActivity", "stopCallNotificationService", e)
            }
            enableLockScreenPresentation()
        }

        // Keep the latest extras for Flutter to read
        val bundle = intent.extras
        if (bundle != null) {
            val map = LinkedHashMap<String, Any?>()
            for (key in bundle.keySet()) {
                val value = bundle.get(key)
                when (value) {
                    is String, is Int, is Long, is Boolean, is Bundle -> map[key] = value
                    else -> {}
                }
            }
            if (map.isNotEmpty()) pendingIntentExtras = map
        }
    }

    override fun onPause() {
        // Cleared before super.onPause, so readers stop seeing the activity as resumed as early as
        // possible.
        MainActivity.isResumed = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        MainActivity.isResumed = true
        if (screenshotRestricted) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE,
            )
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
