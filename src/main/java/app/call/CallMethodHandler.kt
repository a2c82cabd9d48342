/*
 * Dispatches Flutter method-channel calls to one group of Android operations, picked by the kind
 * given to the constructor. The groups are: phone-number hint lookup (1), secure-window toggling
 * (2), ongoing-call service, audio, proximity and lock-screen control (3), battery-optimization
 * and auto-start settings (4), and Telecom session reporting and audio routing (5). Any other kind
 * reads and clears call data carried on the launching intent. The phone-number flow is split in
 * two: onMethodCall parks the pending Result on the activity's engineHandler, and onActivityResult
 * answers and clears whatever Result is parked there. Shared state lives on MainActivity
 * (engineHandler, screenshotRestricted, proximityWakeLock, pendingIntentExtras) or in the
 * TelecomCalls maps, which this class reads and mutates directly.
 */
package app.call

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.telecom.TelecomCallSession
import app.telecom.TelecomCalls
import app.telecom.TelecomCollisionBridge
import app.telecom.TelecomConnection
import com.fc.milanova.MainActivity
import com.fc.milanova.OngoingCallForegroundService
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.tasks.TaskExecutors
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import messaging.callbacks.ForegroundServiceStarter
import messaging.callbacks.TaskResultCallback

/**
 * kind is fixed for the life of an instance, so one instance answers only the method names of its
 * own group. A kind outside 1..5 falls to the intent-extras group.
 */
class CallMethodHandler(private val activity: MainActivity, private val kind: Int) :
    MethodChannel.MethodCallHandler,
    ActivityResultCallback<ActivityResult> {

    /**
     * Replies to the Result parked by getPhoneNumber: the picked number on success, or null when
     * the picker returned no data or extraction threw. The finally block clears engineHandler on
     * every path, so the same Result is never answered twice.
     */
    override fun onActivityResult(result: ActivityResult) {
        try {
            val intent = result.data
            if (intent != null) {
                // getPhoneNumberFromIntent can throw an ApiException when the intent holds no
                // usable hint result; the catch below turns that into a null reply.
                val phoneNo = Identity.getSignInClient(activity).getPhoneNumberFromIntent(intent)
                // With no Result parked, engineHandler is null and the safe call sends no reply at
                // all.
                activity.engineHandler?.success(phoneNo)
            } else {
                activity.engineHandler?.success(null)
            }
        } catch (e: Exception) {
            activity.engineHandler?.success(null)
        } finally {
            activity.engineHandler = null
        }
    }

    /**
     * Branches first on kind, then on method name; unknown names get notImplemented. Every branch
     * except getPhoneNumber replies before returning, while getPhoneNumber replies later through
     * its task listeners or onActivityResult.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            1 -> {
                if (call.method == "getPhoneNumber") {
                    // The Result must be parked before the hint intent is requested so that
                    // onActivityResult can find it. A later getPhoneNumber call replaces whatever
                    // Result is stored.
                    activity.engineHandler = result
                    val request = GetPhoneNumberHintIntentRequest.builder().build()

                    // Both listeners run on the main thread, where Flutter channel replies have to
                    // be made. The failure listener gets this Result directly; the success
                    // listener gets only the activity.
                    Identity.getSignInClient(activity).getPhoneNumberHintIntent(request)
                        .addOnSuccessListener(
                            TaskExecutors.MAIN_THREAD,
                            TaskSuccessListener(0, ActionCallback(0, activity))
                        )
                        .addOnFailureListener(
                            TaskExecutors.MAIN_THREAD,
                            TaskResultCallback(result, 1)
                        )
                } else {
                    result.notImplemented()
                }
            }
            2 -> {
                when (call.method) {
                    "enable" -> {
                        // FLAG_SECURE keeps the window out of screenshots and screen recording.
                        // Passing it as both value and mask sets only that bit.
                        activity.screenshotRestricted = true
                        activity.window.setFlags(
                            WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE
                        )
                        result.success(true)
                    }
                    "disable" -> {
                        activity.screenshotRestricted = false
                        // clearFlags removes just FLAG_SECURE and leaves the window's other flags
                        // untouched.
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        result.success(true)
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
            3 -> {
                when (call.method) {
                    "startOngoingCall" -> {
                        // A missing argument falls back to a default instead of failing. The start
                        // request is sent even when channel, ids or token are absent, in which
                        // case they arrive as empty strings.
                        val name = call.argument<String>("callerName") ?: "Unknown"
                        val type = call.argument<String>("callType") ?: "audio"
                        val channel = call.argument<String>("channel") ?: ""
                        val callerId = call.argument<String>("callerId") ?: ""
                        val receiverId = call.argument<String>("receiverId") ?: ""
                        val authToken = call.argument<String>("authToken") ?: ""
                        // The extras use snake_case keys that differ from the Dart argument names,
                        // so renaming either side means updating this mapping.
                        val intent = Intent(
                            activity,
                            OngoingCallForegroundService::class.java
                        ).apply {
                            action = "com.fc.milanova.action.START_CALL_FG"
                            putExtra("caller_name", name)
                            putExtra("call_type", type)
                            putExtra("channel", channel)
                            putExtra("caller_id", callerId)
                            putExtra("receiver_id", receiverId)
                            putExtra("auth_token", authToken)
                        }
                        try {
                            // From API 26 the start goes through ForegroundServiceStarter. Below
                            // that a plain startService is used, because startForegroundService
                            // exists only from API 26.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                ForegroundServiceStarter.start(activity, intent)
                            else
                                activity.startService(intent)

                            Log.d("OngoingCallFG", "Requested start for call with $name ($type)")
                        } catch (e: Exception) {
                            Log.e("OngoingCallFG", "Failed to start foreground service", e)
                        }
                        // The reply is true whether or not the start request threw; a failure
                        // shows only in the log.
                        result.success(true)
                    }
                    "stopOngoingCall" -> {
                        try {
                            val intent = Intent(
                                activity,
                                OngoingCallForegroundService::class.java
                            ).apply {
                                action = "com.fc.milanova.action.STOP_CALL_FG"
                            }
                            // The stop is delivered as a start command carrying the stop action,
                            // so the service handles it in its own start-command path rather than
                            // being stopped from here.
                            activity.startService(intent)
                            Log.d("OngoingCallFG", "Requested stop")
                        } catch (e: Exception) {
                            Log.e("OngoingCallFG", "Failed to stop foreground service", e)
                        }
                        result.success(true)
                    }
                    "setCallSpeakerphone" -> {
                        // Uses the same configureVoipAudioMode as ensureVoipAudioMode below; the
                        // two differ only in the argument name (enabled here, speaker there).
                        activity.configureVoipAudioMode(call.argument<Boolean>("enabled") ?: false)
                        result.success(true)
                    }
                    "clearCallSpeakerphone" -> {
                        try {
                            val audio =
                                activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            // The mode is switched to MODE_IN_COMMUNICATION before the speaker
                            // flag is touched. Each value is written only when it differs from the
                            // current one.
                            if (audio.mode != AudioManager.MODE_IN_COMMUNICATION) {
                                @Suppress("DEPRECATION")
                                audio.mode = AudioManager.MODE_IN_COMMUNICATION
                            }
                            // Only the AudioManager speakerphone flag is cleared; the Telecom route is left as is.
                            @Suppress("DEPRECATION")
                            if (audio.isSpeakerphoneOn) {
                                @Suppress("DEPRECATION")
                                audio.isSpeakerphoneOn = false
                            }
                            Log.d(
                                "MainActivity",
                                "Cleared AM speakerphone flag (Telecom route unchanged)"
                            )
                        } catch (e: Exception) {
                            Log.w("MainActivity", "clearSpeakerphoneFlagOnly failed", e)
                        }
                        result.success(true)
                    }
                    "enableProximityLock" -> {
                        // If a lock is already held, the reply is true without acquiring again, so
                        // repeated calls do not stack wake locks. Otherwise the reply is false
                        // when the device lacks this wake-lock level or acquisition throws.
                        // PROXIMITY_SCREEN_OFF_WAKE_LOCK turns the screen off while the proximity
                        // sensor is covered.
                        val acquired = if (activity.proximityWakeLock?.isHeld != true) {
                            try {
                                val pm =
                                    activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                                val wakeLockLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK
                                if (pm.isWakeLockLevelSupported(wakeLockLevel)) {
                                    val proximityWakeLock = pm.newWakeLock(wakeLockLevel, "och:call_proximity")
                                    // acquire() has no timeout, so the lock stays held until
                                    // disableProximityLock calls releaseProximityWakeLock.
                                    proximityWakeLock.acquire()
                                    activity.proximityWakeLock = proximityWakeLock
                                    Log.d("MainActivity", "Proximity wake lock acquired")
                                    true
                                } else {
                                    Log.d("MainActivity", "Proximity wake lock not supported on this device")
                                    false
                                }
                            } catch (e: Exception) {
                                Log.w("MainActivity", "Failed to acquire proximity wake lock", e)
                                // Drops the stored reference so the next enable call starts from
                                // scratch instead of seeing a stale lock.
                                activity.proximityWakeLock = null
                                false
                            }
                        } else {
                            true
                        }
                        result.success(acquired)
                    }
                    "disableProximityLock" -> {
                        activity.releaseProximityWakeLock()
                        result.success(true)
                    }
                    "enableCallLockScreenFlags" -> {
                        // Undone by clearCallLockScreenFlags below.
                        activity.enableLockScreenPresentation()
                        result.success(true)
                    }
                    "clearCallLockScreenFlags" -> {
                        // The task is moved to the back only when requested and the keyguard is still locked.
                        val moveToBackIfLocked = call.argument<Boolean>("moveToBackIfLocked") ?: true
                        // On API 27 and up, the show-when-locked and turn-screen-on states are
                        // cleared through WindowFlags. Older releases clear the equivalent window
                        // flags instead, and also clear FLAG_DISMISS_KEYGUARD.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            WindowFlags.clearShowWhenLocked(activity)
                            WindowFlags.clearTurnScreenOn(activity)
                        } else {
                            activity.window.clearFlags(
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            )
                        }
                        // Keep-screen-on is cleared on every API level, after the lock-screen
                        // states.
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                        val keyguardManager =
                            activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                        val keyguardLocked = keyguardManager.isKeyguardLocked
                        // The keyguard is checked after the flags are cleared. For example,
                        // moveToBackIfLocked=true with the keyguard locked moves the task back and
                        // replies true. Unlocked, or moveToBackIfLocked=false, keeps the app in
                        // front and replies false, so the reply tells Dart whether the app left
                        // the foreground.
                        val movingToBack = moveToBackIfLocked && keyguardLocked

                        if (movingToBack) {
                            Log.d(
                                "MainActivity",
                                "clearCallLockScreenFlags → moveTaskToBack (keyguard still locked)"
                            )
                            // moveTaskToBack(true) moves the whole task back, whether or not this
                            // activity is the task's root.
                            activity.moveTaskToBack(true)
                        } else {
                            Log.d(
                                "MainActivity",
                                "clearCallLockScreenFlags → stay in foreground " +
                                    "(locked=$keyguardLocked)"
                            )
                        }
                        result.success(movingToBack)
                    }
                    "ensureVoipAudioMode" -> {
                        val speaker = call.argument<Boolean>("speaker") ?: false
                        activity.configureVoipAudioMode(speaker)
                        result.success(true)
                    }
                    "resetCallAudioMode" -> {
                        // Reset mode back to MODE_NORMAL
                        try {
                            // Unlike clearCallSpeakerphone, this clears the speaker flag without
                            // checking it first and drops the mode to MODE_NORMAL, which ends the
                            // communication audio mode.
                            val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            @Suppress("DEPRECATION")
                            audio.isSpeakerphoneOn = false
                            audio.mode = AudioManager.MODE_NORMAL
                            Log.d("MainActivity", "Call audio reset to MODE_NORMAL")
                        } catch (e: Exception) {
                            Log.w("MainActivity", "resetCallAudioMode failed", e)
                        }
                        result.success(true)
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
            4 -> {
                val context: Context = activity
                when (call.method) {
                    "requestIgnoreBatteryOptimizations" -> {
                        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                        // The request dialog opens only when the app is not already exempt. The
                        // reply is true either way, so it does not tell whether the user granted
                        // the exemption; isIgnoringBatteryOptimizations reports that.
                        if (!pm.isIgnoringBatteryOptimizations(context.packageName)) {
                            try {
                                // The direct-request action needs a package: URI naming this app
                                // and the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission. If
                                // starting it throws, the general optimization settings list is
                                // opened instead.
                                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                                    data = Uri.parse("package:${context.packageName}")
                                }
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                Log.e("MainActivity", "Failed to request battery optimization exemption", e)
                                try {
                                    context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                                } catch (e2: Exception) {
                                    Log.e("MainActivity", "Failed to open battery optimization settings", e2)
                                }
                            }
                        }
                        result.success(true)
                    }
                    "openBatteryOptimizationSettings" -> {
                        try {
                            context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Failed to open battery optimization settings", e)
                        }
                        result.success(true)
                    }
                    "isIgnoringBatteryOptimizations" -> {
                        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                        // Reports the live exemption state. Call it after
                        // requestIgnoreBatteryOptimizations to learn the outcome.
                        result.success(pm.isIgnoringBatteryOptimizations(context.packageName))
                    }
                    "openAutoStartSettings" -> {
                        // Device-specific auto-start screens, tried in this order; at most one is
                        // opened.
                        val intents = listOf(
                            Intent().setComponent(ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
                            Intent().setComponent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
                            Intent().setComponent(ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"))
                        )
                        var opened = false
                        // resolveActivity returns null when a component is not installed, so
                        // absent screens are skipped without throwing. Any exception, such as a
                        // SecurityException from a non-exported activity, is swallowed and the
                        // next candidate is tried. The reply is false when none opened.
                        for (intent in intents) {
                            try {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                if (intent.resolveActivity(context.packageManager) != null) {
                                    context.startActivity(intent)
                                    opened = true
                                    break
                                }
                            } catch (_: Exception) {}
                        }
                        result.success(opened)
                    }
                    else -> result.notImplemented()
                }
            }
            5 -> {
                val context: Context = activity
                when (call.method) {
                    "registerPhoneAccount" -> {
                        // The registration result is turned into a map because the method
                        // channel's standard codec carries maps and primitives, not arbitrary
                        // objects.
                        val registration = TelecomCalls.registerPhoneAccount(context)
                        result.success(
                            mapOf(
                                "registered" to registration.registered,
                                "reason" to registration.reason
                            )
                        )
                    }
                    "reportSession" -> {
                        val channel = call.argument<String>("channel") ?: ""
                        // An empty channel is rejected with INVALID_SESSION before anything else.
                        // The isBlank check below also returns false for a channel made only of
                        // whitespace.
                        if (channel.isEmpty()) {
                            result.error("INVALID_SESSION", "channel is required", null)
                            return
                        }
                        val connections = TelecomCalls.connections
                        // Each missing field gets a default. suppressIncomingUi defaults to true,
                        // and it decides below whether a rejected report is raised as a collision.
                        val session = TelecomCallSession(
                            channel = channel,
                            callerId = call.argument<String>("callerId") ?: "",
                            receiverId = call.argument<String>("receiverId") ?: "",
                            displayName = call.argument<String>("displayName") ?: "OCH Call",
                            callType = call.argument<String>("callType") ?: "voice",
                            direction = call.argument<String>("direction") ?: "incoming",
                            suppressIncomingUi = call.argument<Boolean>("suppressIncomingUi") ?: true,
                            initiallyActive = call.argument<Boolean>("initiallyActive") ?: false
                        )
                        val direction = session.direction
                        val sessions = TelecomCalls.sessionsByRoom
                        // Cases are tried in order. A blank channel gives false. A connection or
                        // session that already exists for this channel gives true without
                        // reporting again, so duplicate reports are harmless. A phone account that
                        // cannot be registered gives false. Otherwise other calls are cleared and
                        // this one is reported to Telecom.
                        val reported = when {
                            channel.isBlank() -> false
                            connections.containsKey(channel) || sessions.containsKey(channel) -> true
                            // registerPhoneAccount is called again on every report, and its
                            // registered flag gates the report.
                            !TelecomCalls.registerPhoneAccount(context).registered -> false
                            else -> {
                                // Every connection for a different channel is disconnected with
                                // the LOCAL cause before the new session is reported.
                                connections.keys
                                    .filter { it != channel }
                                    .forEach { staleChannel ->
                                        Log.w("OchTelecomManager", "Clearing stale Telecom connection channel=$staleChannel")
                                        TelecomCalls.disconnect(DisconnectCause.LOCAL, staleChannel)
                                    }
                                // Stale sessions and their payloads are dropped by room id. filter
                                // copies the keys into a new list first, so removing entries does
                                // not disturb the iteration.
                                sessions.keys
                                    .filter { it != channel }
                                    .forEach { staleRoomId ->
                                        sessions.remove(staleRoomId)
                                        TelecomCalls.payloadsByRoom.remove(staleRoomId)
                                    }

                                // Any exception inside this block becomes false through
                                // getOrDefault. A missing TelecomManager also yields false, and in
                                // that case the session is never stored.
                                runCatching {
                                    val manager = context.getSystemService(TelecomManager::class.java)
                                        ?: return@runCatching false
                                    // The session is stored before the Telecom request is made. If
                                    // the request throws, onFailure removes it again.
                                    sessions[channel] = session
                                    // Only the exact string "outgoing" places a call; any other
                                    // direction value is reported as incoming.
                                    if (direction == "outgoing") {
                                        val extras = Bundle().apply {
                                            putParcelable(
                                                TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                                                TelecomCalls.buildPhoneAccountHandle(context)
                                            )
                                            // The session travels as an och_session bundle inside
                                            // EXTRA_OUTGOING_CALL_EXTRAS, which Telecom passes on
                                            // with the outgoing connection request.
                                            putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, Bundle().apply { putBundle("och_session", session.toBundle()) })
                                            // A callType of "video" starts the call bidirectional
                                            // video; every other value starts it audio-only.
                                            putInt(
                                                TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE,
                                                if (session.callType == "video") {
                                                    VideoProfile.STATE_BIDIRECTIONAL
                                                } else {
                                                    VideoProfile.STATE_AUDIO_ONLY
                                                }
                                            )
                                        }
                                        // The tel: address uses receiverId, or the channel when
                                        // receiverId is empty. For example, receiverId "" and
                                        // channel "room7" gives tel:room7.
                                        val outgoingHandle = session.receiverId.ifEmpty { channel }
                                        manager.placeCall(Uri.fromParts(PhoneAccount.SCHEME_TEL, outgoingHandle, null), extras)
                                    } else {
                                        // For incoming calls, the session bundle sits at the top
                                        // level of the extras, and the caller address comes from
                                        // callerId, or the channel when callerId is empty.
                                        val extras = Bundle().apply {
                                            putBundle("och_session", session.toBundle())
                                            putParcelable(
                                                TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                                                Uri.fromParts(PhoneAccount.SCHEME_TEL, session.callerId.ifEmpty { channel }, null)
                                            )
                                        }
                                        // placeCall and addNewIncomingCall can throw a
                                        // SecurityException, for example when the phone account or
                                        // a permission is missing. That lands in onFailure below.
                                        manager.addNewIncomingCall(TelecomCalls.buildPhoneAccountHandle(context), extras)
                                    }
                                    Log.d("OchTelecomManager", "Reported $direction session=$channel")
                                    true
                                }.onFailure {
                                    // A collision is reported only when incoming UI was not
                                    // suppressed. With the default of true, the failure is only
                                    // logged and Dart receives false.
                                    sessions.remove(channel)
                                    Log.e("OchTelecomManager", "Failed to report Telecom session=$channel", it)
                                    if (!session.suppressIncomingUi) {
                                        TelecomCollisionBridge.reportCollision(channel, "telecom_report_rejected")
                                    }
                                }.getOrDefault(false)
                            }
                        }
                        result.success(reported)
                    }
                    "endSession" -> {
                        // A true reply means a disconnect was requested for a non-empty channel,
                        // not that a connection for it existed.
                        val channel = call.argument<String>("channel") ?: ""
                        if (channel.isNotEmpty()) {
                            TelecomCalls.disconnect(DisconnectCause.LOCAL, channel)
                        }
                        result.success(channel.isNotEmpty())
                    }
                    "setSpeakerphone" -> {
                        val enabled = call.argument<Boolean>("enabled") ?: false
                        val channel = call.argument<String>("channel")
                        // channel is passed through even when it is null, and the reply is
                        // whatever TelecomCalls.setSpeakerphone returns.
                        result.success(TelecomCalls.setSpeakerphone(channel, enabled))
                    }
                    "markSessionActive" -> {
                        val channel = call.argument<String>("channel") ?: ""
                        if (channel.isNotEmpty()) {
                            // As with endSession, true means only that the channel was non-empty.
                            TelecomCalls.markCallActive(channel)
                        }
                        result.success(channel.isNotEmpty())
                    }
                    "getAudioRoutes" -> {
                        val channel = call.argument<String>("channel")
                        val connections = TelecomCalls.connections
                        // A null or blank channel takes the first connection in the map's
                        // iteration order, while a named channel with no connection yields null.
                        // Without a connection, the reply is a fixed default: current earpiece,
                        // earpiece and speaker supported, and the requested channel or an empty
                        // string.
                        val connection = if (channel.isNullOrBlank()) {
                            connections.values.firstOrNull()
                        } else {
                            connections[channel]
                        }
                        val payload = connection?.routeState ?: mapOf(
                            "current" to "earpiece",
                            "supported" to listOf("earpiece", "speaker"),
                            "channel" to (channel ?: "")
                        )
                        result.success(payload)
                    }
                    "setAudioRoute" -> {
                        val route = call.argument<String>("route") ?: ""
                        val channel = call.argument<String>("channel")
                        if (route.isEmpty()) {
                            result.error("INVALID_ROUTE", "route is required", null)
                            return
                        }
                        val connections = TelecomCalls.connections
                        // A blank channel targets every connection. A named channel that is
                        // unknown yields no targets, so the reply is false.
                        val targets = if (channel.isNullOrBlank()) {
                            connections.values.toList()
                        } else {
                            connections[channel]?.let { listOf(it) } ?: emptyList()
                        }
                        if (targets.isEmpty()) {
                            Log.d("OchTelecomManager", "setAudioRoute($route) — no active Telecom connection")
                            result.success(false)
                            return
                        }
                        var applied = false
                        for (connection in targets) {
                            // Below API 26 every target is skipped and the reply stays false,
                            // because Connection.setAudioRoute exists only from API 26.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) continue
                            val deviceType = when (route.lowercase()) {
                                "speaker" -> CallAudioState.ROUTE_SPEAKER
                                "bluetooth" -> CallAudioState.ROUTE_BLUETOOTH
                                "wired", "wired_headset" -> CallAudioState.ROUTE_WIRED_HEADSET
                                "wired_or_earpiece", "earpiece" -> {
                                    // Earpiece requests prefer ROUTE_EARPIECE when the connection
                                    // supports it. Failing that, they use ROUTE_WIRED_OR_EARPIECE
                                    // when a wired route is supported, and otherwise
                                    // ROUTE_EARPIECE. For example, a mask of ROUTE_WIRED_HEADSET
                                    // or ROUTE_SPEAKER gives ROUTE_WIRED_OR_EARPIECE. With no
                                    // audio state the mask is 0, and ROUTE_EARPIECE is used.
                                    val supported = connection.callAudioState?.supportedRouteMask ?: 0
                                    if ((supported and CallAudioState.ROUTE_EARPIECE) != 0) {
                                        CallAudioState.ROUTE_EARPIECE
                                    } else if ((supported and (CallAudioState.ROUTE_WIRED_HEADSET or CallAudioState.ROUTE_WIRED_OR_EARPIECE)) != 0) {
                                        CallAudioState.ROUTE_WIRED_OR_EARPIECE
                                    } else {
                                        CallAudioState.ROUTE_EARPIECE
                                    }
                                }
                                else -> null
                            }
                            // Unknown route names map to null, and that target is skipped.
                            if (deviceType == null) continue
                            // speakerOn and lockedRoute are set before the route request, so they
                            // hold the requested route even when setAudioRoute throws.
                            connection.speakerOn = deviceType == CallAudioState.ROUTE_SPEAKER
                            connection.lockedRoute = deviceType
                            try {
                                connection.setAudioRoute(deviceType)
                                connection.notifyRouteChanged()
                                Log.d(
                                    "OchTelecomConnection",
                                    "Telecom named route => ${TelecomConnection.routeName(deviceType)} " +
                                        "(requested=$route) channel=${connection.session.channel}"
                                )
                                // applied becomes true if any single target accepted the route;
                                // failures on the other targets are only logged.
                                applied = true
                            } catch (e: Exception) {
                                Log.w("OchTelecomConnection", "applyNamedRoute($route) failed", e)
                            }
                        }
                        result.success(applied)
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                when (call.method) {
                    "getIntentExtras" -> {
                        val extras = activity.intent?.extras
                        // The current intent is used first, but only when it carries one of the
                        // call keys roomId, callId, payload or accepted. This source is read
                        // without being cleared.
                        val data: Map<String, Any?>? = when {
                            extras != null && (
                                extras.containsKey("roomId") ||
                                extras.containsKey("callId") ||
                                extras.containsKey("payload") ||
                                extras.containsKey("accepted")
                            ) -> {
                                // When a payload bundle is present, its keys become the top-level
                                // map and accepted and avatarUrl from the outer extras are laid
                                // over it. For example, payload {roomId: r1} with accepted=true
                                // gives {roomId: r1, accepted: true}. Without a payload, all outer
                                // extras are returned as they are.
                                val payload = extras.getBundle("payload")
                                if (payload != null) {
                                    payload.keySet().associateWith { payload[it] as Any? }.toMutableMap().apply {
                                        if (extras.containsKey("accepted")) {
                                            this["accepted"] = extras.getBoolean("accepted", false)
                                        }
                                        if (extras.containsKey("avatarUrl")) {
                                            this["avatarUrl"] = extras.getString("avatarUrl")
                                        }
                                    }
                                } else {
                                    extras.keySet().associateWith { extras.get(it) }
                                        .takeIf { it.isNotEmpty() }
                                }
                            }
                            else -> null
                        } ?: activity.pendingIntentExtras?.also {
                            // The fallback pendingIntentExtras is consumed as it is read, so it is
                            // returned at most once. An empty map gives null.
                            activity.pendingIntentExtras = null
                        }?.takeIf { it.isNotEmpty() }?.let { pending ->
                            // Flatten nested bundle into top-level keys
                            val payloadBundle = pending["payload"] as? Bundle
                            payloadBundle?.let { b ->
                                b.keySet().associateWith { b[it] as Any? }.toMutableMap().apply {
                                    // Values are copied as stored, without the getBoolean default
                                    // that the intent branch uses for accepted.
                                    if (pending.containsKey("accepted")) this["accepted"] = pending["accepted"]
                                    if (pending.containsKey("avatarUrl")) this["avatarUrl"] = pending["avatarUrl"]
                                }
                            } ?: pending
                        }

                        // data is null when neither source had call data, and Dart receives null.
                        result.success(data)
                    }
                    "clearIntentExtras" -> {
                        // Clears both sources that getIntentExtras reads, so it returns null
                        // afterwards until new call data arrives.
                        activity.pendingIntentExtras = null
                        activity.intent?.let { intent ->
                            val cleanIntent = Intent(intent)
                            cleanIntent.removeExtra("payload")
                            cleanIntent.removeExtra("accepted")
                            cleanIntent.removeExtra("roomId")
                            cleanIntent.removeExtra("callId")
                            cleanIntent.removeExtra("avatarUrl")
                            // replaceExtras with an empty Bundle drops every remaining extra, not
                            // only the call keys, before the copy becomes the activity's intent.
                            cleanIntent.replaceExtras(Bundle())
                            activity.intent = cleanIntent
                        }
                        result.success(true)
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
        }
    }
}
