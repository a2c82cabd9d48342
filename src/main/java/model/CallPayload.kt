package model

import android.os.Bundle

/** One incoming call as the push carries it; metadata stays the flattened "{k: v, ...}" text. */
data class CallPayload(
    val roomId: String,
    val callId: String,
    val type: String,
    val callerId: String,
    val callerName: String,
    val receiverId: String,
    val mediaType: String,
    val avatarUrl: String,
    val metadata: String,
) {
    /** Video if either the media type or the call type says so. */
    val isVideo: Boolean get() = mediaType == "video" || type == "call_video"

    fun toBundle(): Bundle = Bundle().apply {
        putString("roomId", roomId)
        putString("callId", callId)
        putString("type", type)
        putString("callerId", callerId)
        putString("callerName", callerName)
        putString("receiverId", receiverId)
        putString("mediaType", mediaType)
        putString("avatarUrl", avatarUrl)
        putString("metadata", metadata)
    }
}
