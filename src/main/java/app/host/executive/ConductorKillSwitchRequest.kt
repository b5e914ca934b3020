/*
 * Serializable payload pairing an engage flag with a free-text reason.
 */
package app.host.executive

import kotlinx.serialization.Serializable

@Serializable
data class ConductorKillSwitchRequest(
    val engage: Boolean,
    val reason: String,
)
