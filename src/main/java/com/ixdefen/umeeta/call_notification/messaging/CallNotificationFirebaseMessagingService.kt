/*
 * Takes Firebase data pushes and sends each one down one of several paths. A message whose call
 * status has ended dismisses the matching call notification. Chat pushes and other non-call data
 * are ignored. A stale offer is disconnected as missed, and a fresh offer that arrives while the
 * main activity is not resumed is converted into the flat SDK call map. The converted offer goes
 * to Telecom first, with its payload and call state stored in the TelecomCalls maps under roomId.
 * Only when Telecom is unsupported or fails does the CallNotificationController show its own
 * notification. The controller is initialized in onCreate and configured with a 30000 ms channel
 * config before it is used to show an offer.
 */
package com.ixdefen.umeeta.call_notification.messaging

import android.net.Uri
import android.os.Bundle
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log
import calldata.CallEventType
import calldata.NotificationChannelConfig
import app.calldecline.CallRingingApiHelper
import callnotification.CallNotificationController
import com.fc.milanova.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import json.JsonSerializer
import java.time.Instant
import java.time.format.DateTimeParseException
import app.telecom.TelecomCalls

/**
 * The service holds no instance state of its own. All state shared between messages lives in
 * CallNotificationController and TelecomCalls.
 */
class CallNotificationFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /** Legacy push format (message, opponent_id, …) → SDK call map. */
        @JvmStatic
        fun buildLegacyCallPayload(data: HashMap<String, String>): Map<String, String> {
            // Only a case-sensitive "video" substring in message decides the media type. For
            // example, "Incoming video call" becomes call_video/video, while "Video call", a
            // missing message or any other text becomes call_audio/audio.
            val message = data["message"] ?: ""
            val isVideo = message.contains("video")
            val type = if (isVideo) "call_video" else "call_audio"
            val mediaType = if (isVideo) "video" else "audio"

            val chatId = data["chat_id"] ?: ""
            val senderId = data["sender_id"] ?: ""
            val senderName = data["sender_name"] ?: "Unknown"
            val senderImage = data["sender_image"] ?: ""
            val channelName = data["channel_name"] ?: ""
            val opponentId = data["opponent_id"] ?: ""
            val userId = data["user_id"] ?: ""
            // user_id is preferred, and opponent_id is used when user_id is missing or empty. If
            // both are absent, receiverId is "".
            val receiverId = userId.ifEmpty { opponentId }

            // An explicit channel_name wins. Otherwise the name is built from chat_id, so chat_id
            // "42" with chat_type "group" gives "group_42", and any other type gives "call_42". A
            // missing chat_id gives "call_".
            val resolvedChannelName = when {
                channelName.isNotEmpty() -> channelName
                else -> {
                    val chatType = data["chat_type"] ?: "single"
                    if (chatType == "group") "group_$chatId" else "call_$chatId"
                }
            }

            // Optional keys are added only when they are non-empty, so a missing field shows up as
            // an absent key rather than an empty value. buildMap keeps insertion order, so the
            // joined string always starts "{channelName: …, chat_id: …, sender_id: …".
            val metadata = buildMap {
                put("channelName", resolvedChannelName)
                put("chat_id", chatId)
                put("sender_id", senderId)
                if (opponentId.isNotEmpty()) put("opponent_id", opponentId)
                if (userId.isNotEmpty()) put("user_id", userId)
                put("chat_type", data["chat_type"] ?: "single")
                data["call_mode"]?.takeIf { it.isNotEmpty() }?.let { put("call_mode", it) }
                if (senderImage.isNotEmpty()) put("sender_image", senderImage)
                data["group_name"]?.takeIf { it.isNotEmpty() }?.let { put("group_name", it) }
                data["group_image"]?.takeIf { it.isNotEmpty() }?.let { put("group_image", it) }
            }.entries.joinToString(", ", prefix = "{", postfix = "}") { (k, v) -> "$k: $v" }

            // roomId and callId are both chat_id, so one id identifies the call both here and in
            // the TelecomCalls maps later. avatarUrl may be "".
            return buildMap {
                put("type", type)
                put("roomId", chatId)
                put("callId", chatId)
                put("callerId", senderId)
                put("callerName", senderName)
                put("receiverId", receiverId)
                put("mediaType", mediaType)
                put("avatarUrl", senderImage)
                put("metadata", metadata)
            }
        }

        /** Caller-service push format (caller_id, channel_name, …) → SDK call map. */
        @JvmStatic
        fun buildCallerCallPayload(data: HashMap<String, String>): Map<String, String> {
            // call_type defaults to "voice". Any value containing "video" (case-sensitive) selects
            // call_video/video.
            val callType = data["call_type"] ?: "voice"
            val isVideo = callType.contains("video")
            val type = if (isVideo) "call_video" else "call_audio"
            val mediaType = if (isVideo) "video" else "audio"

            val channelName = data["channel_name"] ?: ""
            val callerId = data["caller_id"] ?: ""
            val callerName = data["caller_name"] ?: "Unknown"
            val callerImage = data["caller_image"] ?: ""
            val receiverId = data["receiver_id"] ?: ""

            // Unlike the legacy builder, every metadata key is always present, with missing values
            // written as "". chat_type is fixed to "single", and channel_name doubles as chat_id.
            val metadata = buildMap {
                put("channelName", channelName)
                put("chat_id", channelName)
                put("sender_id", callerId)
                put("user_id", receiverId)
                put("receiver_id", receiverId)
                put("receiver_name", data["receiver_name"] ?: "")
                put("receiver_image", data["receiver_image"] ?: "")
                put("sender_image", callerImage)
                put("start_time", data["start_time"] ?: "")
                put("chat_type", "single")
                put("call_long_duration", data["call_long_duration"] ?: "")
            }.entries.joinToString(", ", prefix = "{", postfix = "}") { (k, v) -> "$k: $v" }

            // Here roomId and callId are both channel_name, which must match the id that later
            // call-ended pushes carry in channel_name.
            return buildMap {
                put("type", type)
                put("roomId", channelName)
                put("callId", channelName)
                put("callerId", callerId)
                put("callerName", callerName)
                put("receiverId", receiverId)
                put("mediaType", mediaType)
                put("avatarUrl", callerImage)
                put("metadata", metadata)
            }
        }
    }

    /**
     * Initializing at creation means the controller is ready before the first message. The
     * call-ended path calls initialize again before it configures the controller.
     */
    override fun onCreate() {
        super.onCreate()

        CallNotificationController.initialize(applicationContext)
        Log.d("CallNotificationFCM", "CallNotificationFirebaseMessagingService created")
    }

    /**
     * The checks run in a fixed order: ended status, chat filtering, call detection, staleness,
     * foreground, and only then showing the call. Because ended statuses come first, they are
     * handled even while the app is in the foreground, and a terminal status never reaches the
     * offer path.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("CallNotificationFCM", "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501")
        Log.d("CallNotificationFCM", "📨 Native onMessageReceived called")

        // Convert RemoteMessage to HashMap for easier handling
        val data = HashMap(remoteMessage.data)

        // Only check for calls if data is not empty
        if (data.isEmpty()) {
            Log.w("CallNotificationFCM", "❌ Empty message data")
            return
        }

        Log.d("CallNotificationFCM", "✅ Received message with ${data.size} data fields: ${data.keys}")

        // Check if this is a call ended message
        val callType = data["call_type"]
        // video_call_status carries both the offer marker "pending" and the terminal statuses
        // tested below.
        val videoCallStatus = data["video_call_status"]
        val notifyType = data["notify_type"]

        Log.d("CallNotificationFCM", "🔍 call_type: $callType, video_call_status: $videoCallStatus, notify_type: $notifyType")

        // Handle call ended messages
        if (callType != null && (callType == "voice" || callType == "video") && videoCallStatus != null && videoCallStatus.isNotBlank()) {
            // The status is lowercased, so "Completed" or "MISSED" match. "pending" or an unknown
            // status falls through to the call-detection check.
            val isCallEnded = videoCallStatus.lowercase() in setOf(
                "completed", "hangup", "missed", "rejected",
                "canceled", "ended", "cancelled", "declined", "unanswered"
            )

            if (isCallEnded) {
                Log.d("CallNotificationFCM", "📞 CALL ENDED detected (status=$videoCallStatus) - dismissing call notification")
                Log.d("CallNotificationFCM", "   Handling even if app is foreground (IncomingCallActivity needs native dismissal)")

                try {
                    // Dismiss the call notification using the controller
                    // Extract roomId from data if available
                    val roomId = (data["channel_name"] ?: "").ifEmpty {
                        data["roomId"] ?: data["call_id"] ?: data["chat_id"] ?: ""
                    }
                    // channel_name wins unless it is missing or empty. Otherwise the first present
                    // key among roomId, call_id and chat_id is taken even if its value is empty.
                    // So roomId="" with chat_id="9" still yields "" and reaches this branch.
                    if (roomId.isEmpty()) {
                        Log.w("CallNotificationFCM", "⚠️ Call ended message received but no roomId/channel_name found - cannot dismiss specific call")
                        // Fallback: dismiss any active call (but log it)
                        CallNotificationController.dismiss("")
                        return
                    }

                    Log.d("CallNotificationFCM", "🛑 Dismissing call notification for roomId=$roomId")

                    // Make sure the controller is initialized and configured
                    CallNotificationController.initialize(applicationContext)
                    // These are the same values as the offer path's config: channel
                    // "incoming_calls", activity class name, 30000L timeout and false. This keeps
                    // the controller consistent whichever message arrives first after process
                    // start.
                    CallNotificationController.configure(
                        NotificationChannelConfig(
                            "incoming_calls",
                            "Incoming Calls",
                            "com.fc.milanova.MainActivity",
                            null,
                            null,
                            null,
                            null,
                            30000L,
                            false
                        )
                    )

                    // Only update status when roomId matches the live notification native payload.
                    if (CallNotificationController.hasCurrentPayload(roomId)) {
                        // The status is marked only when the live payload belongs to this roomId,
                        // so an end message for another call does not cancel the current one.
                        // Every listed terminal status is reported as cancelled.
                        CallNotificationController.updateStatus(roomId, CallEventType.cancelled)
                        Log.d("CallNotificationFCM", "✅ updateStatus dispatched for active call roomId=$roomId")
                    } else {
                        Log.d("CallNotificationFCM", "⚠️ No matching currentPayload for roomId=$roomId")
                    }

                    // Stop the notification service
                    CallNotificationController.dismiss(roomId)
                    Log.d("CallNotificationFCM", "✅ Call ended handled - service stopped and IncomingCallActivity should dismiss")
                    return
                } catch (e: Exception) {
                    // Any exception from initialize, configure, hasCurrentPayload, updateStatus or
                    // dismiss lands here. The roomId is looked up again because the earlier value
                    // is scoped to the try block. A second failure is only logged, and the return
                    // keeps the ended message out of the offer path.
                    Log.e("CallNotificationFCM", "❌ Error handling call ended message", e)
                    // Fallback: try to dismiss anyway
                    try {
                        val roomId = (data["channel_name"] ?: "").ifEmpty {
                            data["roomId"] ?: data["call_id"] ?: data["chat_id"] ?: ""
                        }
                        CallNotificationController.dismiss(roomId)
                    } catch (e2: Exception) {
                        Log.e("CallNotificationFCM", "Failed to dismiss call notification as fallback", e2)
                    }
                    return
                }
            }
        }

        // Check if this is a call notification
        val isCallNotification = (callType != null && (callType == "voice" || callType == "video") && videoCallStatus == "pending") ||
                notifyType == "1"

        // Chat-type pushes are not handled in the native service path.
        when (data["type"]?.lowercase()) {
            "chat_message", "chat", "new_message", "message" -> {
                // The type is compared case-insensitively. This runs before the conversation-shape
                // check and ends handling for these pushes.
                Log.d("CallNotificationFCM", "💬 Chat FCM — not handled natively (Flutter foreground / tray)")
                return
            }
        }

        // Chat pushes carry conversationId + sender_id; treat as non-call unless call fields exist.
        val conversationId = data["conversationId"] ?: data["conversation_id"]
        val senderId = data["sender_id"] ?: data["senderId"]
        // Either key spelling counts, but a blank value does not.
        val hasConversationShape = !conversationId.isNullOrBlank()
        val hasSender = !senderId.isNullOrBlank()
        // A push with a conversation id and a sender but no call_type is treated as chat.
        // notify_type "1" overrides this, so such a push goes on as a call.
        if (hasConversationShape && hasSender &&
            callType.isNullOrBlank() && notifyType != "1"
        ) {
            Log.d("CallNotificationFCM", "💬 Chat FCM — not handled natively (Flutter foreground / tray)")
            return
        }

        // A call is call_type voice/video with video_call_status exactly "pending"
        // (case-sensitive, unlike the end statuses), or notify_type "1" regardless of other
        // fields.
        if (!isCallNotification) {
            Log.d("CallNotificationFCM", "ℹ️ Not a call notification - ignoring")
            return
        }

        // `start_time` may be Unix seconds, milliseconds or ISO-8601. An offer that is
        // more than 20s old when it arrives is treated as missed.
        val startTime = data["start_time"]?.trim() ?: ""
        // An empty or missing start_time yields null, and a null start time skips the staleness
        // check entirely.
        val callStartMs: Long? = if (startTime.isNotEmpty()) {
            val numeric = startTime.toLongOrNull()
            if (numeric != null) {
                // Numbers below 1_000_000_000_000 are read as seconds. For example, "1700000000"
                // becomes 1700000000000 ms, while a 13-digit value is used as milliseconds. Text
                // that is neither a long nor an ISO instant, such as "1.5e9", gives null.
                if (numeric < 1_000_000_000_000L) numeric * 1000L else numeric
            } else {
                try {
                    Instant.parse(startTime).toEpochMilli()
                } catch (e: DateTimeParseException) {
                    null
                }
            }
        } else {
            null
        }
        // The test is strictly greater than. A start 20000 ms ago is still fresh, 20001 ms is
        // stale, and a start time in the future gives a negative age that is never stale.
        if (callStartMs != null && System.currentTimeMillis() - callStartMs > 20_000L) {
            // Unlike the ended path, each candidate is trimmed, and an empty value falls through
            // to the next key.
            val roomId = data["channel_name"]?.trim().orEmpty()
                .ifEmpty { data["roomId"]?.trim().orEmpty() }
                .ifEmpty { data["call_id"]?.trim().orEmpty() }
                .ifEmpty { data["chat_id"]?.trim().orEmpty() }
            Log.w(
                "CallNotificationFCM",
                "🕒 Stale incoming (>20s connecting window) treated as missed. roomId=$roomId start_time=${data["start_time"]}",
            )
            if (roomId.isNotEmpty()) {
                // The call is reported to TelecomCalls as MISSED for this roomId before its
                // notification is dismissed.
                TelecomCalls.disconnect(DisconnectCause.MISSED, roomId)
                CallNotificationController.dismiss(roomId)
            } else {
                CallNotificationController.dismiss("")
            }
            return
        }

        // Check if app is in foreground - if so, let socket handle it, don't show native UI
        val isAppInForeground = MainActivity.isResumed
        Log.d("CallNotificationFCM", "🔍 MainActivity resumed check: $isAppInForeground")

        // A resumed main activity stops processing here, before the controller is configured or
        // the ringing notice is sent.
        if (isAppInForeground) {
            Log.d("CallNotificationFCM", "🚫 BLOCKED: MainActivity resumed — socket/Flutter overlay handles call")
            Log.d("CallNotificationFCM", "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501")
            return
        }

        Log.d("CallNotificationFCM", "✅ App is background/terminated - proceeding with native SDK for NEW incoming call")
        Log.d("CallNotificationFCM", "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501")
        Log.d("CallNotificationFCM", "📞 CALL NOTIFICATION DETECTED - processing...")

        // Check if notification payload is present (this prevents onMessageReceived from being called)
        if (remoteMessage.notification != null) {
            // These lines only log. Processing continues whether or not a notification block is
            // present.
            Log.e("CallNotificationFCM", "❌ CRITICAL ERROR: Call notification has 'notification' payload!")
            Log.e("CallNotificationFCM", "❌ This prevents onMessageReceived from being called when app is in background!")
            Log.e("CallNotificationFCM", "❌ Backend MUST send data-only messages (no 'notification' field) for call notifications!")
            Log.e("CallNotificationFCM", "❌ Full-screen intent will NOT work with notification payload!")
        } else {
            Log.d("CallNotificationFCM", "✅ Data-only message confirmed - full-screen intent should work")
        }

        // Convert notification format to SDK format
        val message = try {
            // caller_id + channel_name marks the caller-service format
            val hasCallerId = data.containsKey("caller_id")
            val hasChannelName = data.containsKey("channel_name")
            // The caller format is chosen only when both keys exist, even with empty values.
            // caller_id without channel_name goes to the legacy builder.
            val isCallerHandlerFormat = hasCallerId && hasChannelName

            when {
                isCallerHandlerFormat -> buildCallerCallPayload(data)
                else -> buildLegacyCallPayload(data)
            }
        } catch (e: Exception) {
            Log.e("CallNotificationFCM", "Error converting notification format", e)
            // Both builders always put nine entries, so an empty map here can only come from this
            // catch.
            emptyMap<String, String>()
        }

        if (message.isEmpty()) {
            Log.w("CallNotificationFCM", "Failed to convert notification to SDK format")
            return
        }

        Log.d("CallNotificationFCM", "Converted to SDK format: $message")

        // Always use default Controller config with 30 second timeout
        val defaultConfig = NotificationChannelConfig(
            "incoming_calls",
            "Incoming Calls",
            "com.fc.milanova.MainActivity",
            null,
            null,
            null,
            null,
            30_000L, // 30 seconds - default timeout
            false
        )
        // The controller is configured before both the Telecom attempt and the fallback, so either
        // path sees the 30 s config.
        CallNotificationController.configure(defaultConfig)
        Log.d("CallNotificationFCM", "Controller configured with default config (30s timeout)")

        // Telecom integration: incoming call should appear in dialer/overlay UX.
        val payload = try { JsonSerializer.toCallPayload(message) } catch (t: Throwable) {
            // Throwable is caught, not just Exception. A null payload skips the ringing notice and
            // Telecom and goes straight to handleRemoteMessage.
            Log.e("CallNotificationFCM", "Failed to parse SDK payload for Telecom", t)
            null
        }
        if (payload != null) {
            // Tell the caller side that the call is ringing.
            CallRingingApiHelper.notifyCallRinging(applicationContext, payload.roomId, payload.receiverId)

            // The ringing notice has already been sent at this point, so the caller is notified
            // whether Telecom or the fallback UI ends up showing the call.
            val context = applicationContext
            var telecomScheduled = false
            // When support is missing, telecomScheduled stays false and control falls through to
            // the controller.
            if (TelecomCalls.checkSupport(context).isSupported) {
                telecomScheduled = runCatching {
                    val telecomManager = context.getSystemService(TelecomManager::class.java)
                    if (telecomManager == null) {
                        Log.w("OchTelecomManager", "TelecomManager unavailable for incoming call")
                        // This leaves only the runCatching lambda. Nothing has been stored in the
                        // TelecomCalls maps yet, so there is nothing to remove.
                        return@runCatching false
                    }
                    val roomId = payload.roomId
                    // The payload and call state are stored under roomId before
                    // addNewIncomingCall, so they are present when Telecom calls back. On failure,
                    // both are removed.
                    TelecomCalls.payloadsByRoom[roomId] = payload
                    TelecomCalls.callStates[roomId] = TelecomCalls.createCallState(payload)
                    val extras = Bundle()
                    extras.putBundle("och_payload", payload.toBundle())
                    // The incoming address uses the tel scheme with callerId, or roomId when
                    // callerId is empty.
                    extras.putParcelable(
                        TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                        Uri.fromParts(PhoneAccount.SCHEME_TEL, payload.callerId.ifEmpty { roomId }, null)
                    )
                    // payload.isVideo decides whether Telecom starts the call with two-way video
                    // or audio only.
                    val videoState = if (payload.isVideo) {
                        VideoProfile.STATE_BIDIRECTIONAL
                    } else {
                        VideoProfile.STATE_AUDIO_ONLY
                    }
                    extras.putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, videoState)
                    telecomManager.addNewIncomingCall(TelecomCalls.buildPhoneAccountHandle(context), extras)
                    Log.d("OchTelecomManager", "Incoming call handed to Telecom for roomId=$roomId")
                    true
                }.getOrElse { e ->
                    TelecomCalls.payloadsByRoom.remove(payload.roomId)
                    TelecomCalls.callStates.remove(payload.roomId)
                    Log.e("OchTelecomManager", "addNewIncomingCall failed for roomId=${payload.roomId}", e)
                    false
                }
            }
            // Returning here means the controller's notification UI is not also started for a call
            // Telecom already accepted.
            if (telecomScheduled) {
                Log.d("CallNotificationFCM", "✅ Telecom accepted incoming call for roomId=${payload.roomId}")
                return
            }
            Log.w("CallNotificationFCM", "⚠️ Telecom unavailable - falling back to notification service UI")
        }

        // Show notification
        Log.d("CallNotificationFCM", "🚀 Calling CallNotificationController.handleRemoteMessage()...")
        // This is reached when the payload is null, Telecom is unsupported, TelecomManager is null
        // or addNewIncomingCall threw. The controller receives the same string map that was
        // converted above.
        CallNotificationController.handleRemoteMessage(message)
        Log.d("CallNotificationFCM", "✅ Call notification handled - service should be starting with full-screen intent")
        Log.d("CallNotificationFCM", "📱 Full-screen intent should launch IncomingCallActivity now")
    }
}
