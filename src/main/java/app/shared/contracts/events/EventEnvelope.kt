package app.shared.contracts.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One realtime event as broadcast to connected clients. */
@Serializable
data class EventEnvelope(
    val type: EventType,
    val timestamp: Instant,
    val payload: EventPayload,
)
