/*
 * Serializable snapshot of one provider's type, enabled flag and health text.
 */
package app.host

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticsProviderSummary(
    val type: String,
    val enabled: Boolean,
    val health: String
)
