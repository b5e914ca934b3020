/*
 * Pairs one capability key with its grant mode for serialization.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CapabilityGrantDto(
    val capabilityKey: String,
    val grantMode: GrantModeDto,
)
