package backevent

/** A predictive back gesture event, on every API level. */
data class BackEventCompat(
    val progress: Float,
    val touchX: Float,
    val touchY: Float,
    val swipeEdge: Int,
    val frameTimeMillis: Long,
)
