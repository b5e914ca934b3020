/*
 * Serializable reply that carries the freeze ID, the switch and its status, all as plain strings.
 */
package app.host.security

import kotlinx.serialization.Serializable

@Serializable
data class EngageKillSwitchResponse(
    val freezeId: String,
    val switch: String,
    val status: String,
)
