package app.calldecline

/** Result of a single POST to an endpoint. */
data class EndpointResult(
    val success: Boolean,
    val code: Int,
    val body: String,
)
