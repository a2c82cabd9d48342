package json

import android.os.Bundle
import model.CallPayload

object JsonSerializer {
    /** The SDK call map (as the push builders make it) to a payload; throws when roomId is missing. */
    fun toCallPayload(map: Map<String, Any?>): CallPayload = build { map[it]?.toString() }

    /** The bundle CallPayload.toBundle makes, back to a payload; throws when roomId is missing. */
    fun fromBundle(bundle: Bundle): CallPayload = build { bundle.getString(it) }

    private fun build(value: (String) -> String?): CallPayload {
        val roomId = value("roomId")
        require(!roomId.isNullOrEmpty()) { "Call payload has no roomId" }
        return CallPayload(
            roomId,
            value("callId") ?: "",
            value("type") ?: "",
            value("callerId") ?: "",
            value("callerName") ?: "",
            value("receiverId") ?: "",
            value("mediaType") ?: "",
            value("avatarUrl") ?: "",
            value("metadata") ?: "",
        )
    }
}
