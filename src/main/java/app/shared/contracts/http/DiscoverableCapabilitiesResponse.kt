/*
 * Capabilities discoverable by one actor, identified by its reference and caller type.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class DiscoverableCapabilitiesResponse(
    val actorRef: String,
    val actorKind: CallerTypeDto,
    val capabilities: List<DiscoverableCapabilityDto>,
)
