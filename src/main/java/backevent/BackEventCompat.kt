package backevent

class BackEventCompat(
    val progress: Float,
    val touchX: Float,
    val touchY: Float,
    val swipeEdge: Int,
    val frameTimeMillis: Long
)
