package android.support.v4.media.session

import android.os.Bundle
import app.telecom.TelecomCallSession

object a_2 {
    /** Reads back what TelecomCallSession.toBundle wrote; null when the bundle has no channel. */
    @JvmStatic
    fun t(bundle: Bundle): TelecomCallSession? {
        val channel = bundle.getString("channel")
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
