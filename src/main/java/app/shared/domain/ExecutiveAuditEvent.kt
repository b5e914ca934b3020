package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** An append-only audit entry for one executive. */
@Serializable
data class ExecutiveAuditEvent(
    val id: Id,
    val executiveId: String,
    val eventType: String,
    val payloadJson: String,
    val createdAt: Instant,
    val traceId: String? = null,
)
