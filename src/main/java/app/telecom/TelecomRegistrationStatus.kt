/*
 * Pairs a registered flag with a free-text reason.
 */
package app.telecom

internal data class TelecomRegistrationStatus(
    val registered: Boolean,
    val reason: String,
)
