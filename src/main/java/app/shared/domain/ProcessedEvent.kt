package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** An external event already handled by a session; the event id deduplicates redelivery. */
@Serializable
data class ProcessedEvent(
    val eventId: String,
    val eventType: String,
    val processedBySessionId: String,
    val processedAt: Instant,
    val traceId: String,
)
