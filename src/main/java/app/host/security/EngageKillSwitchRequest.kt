/*
 * Serializable request naming a switch and a reason; scopeIds defaults to an empty list when
 * omitted.
 */
package app.host.security

import kotlinx.serialization.Serializable

@Serializable
data class EngageKillSwitchRequest(
    val switch: String,
    val reason: String,
    val scopeIds: List<String> = emptyList(),
)
