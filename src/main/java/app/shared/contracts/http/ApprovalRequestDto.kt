/*
 * An approval request on a target, raised by requestedBy and optionally tied to an agent run; the
 * decision fields and expiresAt default to null.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ApprovalRequestDto(
    val id: String,
    val kind: String,
    val targetId: String,
    val agentRunId: String?,
    val requestedBy: String,
    val summary: String,
    val state: ApprovalStateDto,
    val decidedBy: String? = null,
    val reason: String? = null,
    val createdAt: Instant,
    val decidedAt: Instant? = null,
    val expiresAt: Instant? = null,
)
