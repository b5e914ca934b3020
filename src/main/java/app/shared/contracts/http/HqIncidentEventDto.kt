/*
 * Records one incident timeline event by type, actor and detail at an instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqIncidentEventDto(
    val eventId: String,
    val eventType: String,
    val actor: String,
    val detail: String,
    val occurredAt: Instant,
)
