/*
 * Describes one audit event by sequence number; occurredAt is a plain string, and detail, actor,
 * executive, action type and target may be null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqAuditEventDto(
    val sequence: Long,
    val eventType: String,
    val result: String,
    val detail: String?,
    val occurredAt: String,
    val actorId: String?,
    val executiveId: String?,
    val actionType: String?,
    val target: String?,
)
