package app.telecom

import android.os.Bundle

data class TelecomCallSession(
    val channel: String,
    val callerId: String,
    val receiverId: String,
    val displayName: String,
    val callType: String,
    val direction: String,
    val suppressIncomingUi: Boolean,
    val initiallyActive: Boolean,
) {
    /**
     * Keys match the property names, so readers must use these same strings; the two flags are
     * stored as booleans, everything else as strings.
     */
    fun toBundle(): Bundle =
        Bundle().apply {
            putString("channel", channel)
            putString("callerId", callerId)
            putString("receiverId", receiverId)
            putString("displayName", displayName)
            putString("callType", callType)
            putString("direction", direction)
            putBoolean("suppressIncomingUi", suppressIncomingUi)
            putBoolean("initiallyActive", initiallyActive)
        }
}
