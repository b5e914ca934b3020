/*
 * Records one heartbeat from an entity of a given kind within a session at an instant, with a flag
 * saying whether it is stale.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatDto(
    val id: String,
    val sessionId: String,
    val entityKind: HeartbeatKindDto,
    val entityId: String,
    val at: Instant,
    val stale: Boolean,
)
