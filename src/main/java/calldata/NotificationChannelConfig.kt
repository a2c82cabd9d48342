package calldata

/**
 * How incoming calls are shown: channel id/name, the activity Accept opens, optional texts (null
 * keeps the built-in one), the ring timeout, and whether the in-call fallback channel is used.
 */
data class NotificationChannelConfig(
    val id: String,
    val name: String,
    val activityClassName: String,
    val ringtoneUri: String?,
    val title: String?,
    val acceptText: String?,
    val declineText: String?,
    val timeoutMs: Long,
    val useInCallFallback: Boolean,
)
