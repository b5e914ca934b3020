/*
 * Serializable request payload holding a freeze id and a reason, both plain strings.
 */
package app.host.security

import kotlinx.serialization.Serializable

@Serializable
data class LiftKillSwitchRequest(
    val freezeId: String,
    val reason: String,
)
