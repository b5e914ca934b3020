/*
 * Serializable response naming a freeze id, a switch and a status, all plain strings.
 */
package app.host.security

import kotlinx.serialization.Serializable

@Serializable
data class LiftKillSwitchResponse(
    val freezeId: String,
    val switch: String,
    val status: String,
)
