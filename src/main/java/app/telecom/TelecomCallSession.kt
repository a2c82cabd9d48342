/*
 * Carries one call's identity and flags, and round-trips them through an Android Bundle under
 * fixed string keys. toBundle writes every field. fromBundle reads the same keys back and rejects
 * a bundle with no channel, while missing strings default to empty and missing booleans to false.
 */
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
     * These key names must match the ones fromBundle reads, or the renamed field comes back empty
     * or false.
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

    companion object {
        /** Reads back what [toBundle] wrote; null when the bundle has no channel. */
        @JvmStatic
        fun fromBundle(bundle: Bundle): TelecomCallSession? {
            val channel = bundle.getString("channel")
            // An empty channel is rejected the same way as an absent one.
            if (channel.isNullOrEmpty()) return null
            return TelecomCallSession(
                channel = channel,
                callerId = bundle.getString("callerId").orEmpty(),
                receiverId = bundle.getString("receiverId").orEmpty(),
                displayName = bundle.getString("displayName").orEmpty(),
                callType = bundle.getString("callType").orEmpty(),
                direction = bundle.getString("direction").orEmpty(),
                suppressIncomingUi = bundle.getBoolean("suppressIncomingUi"),
                initiallyActive = bundle.getBoolean("initiallyActive"),
            )
        }
    }
}
