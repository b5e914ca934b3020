package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** An approval a cognitive session is waiting on; resolved approvals are kept. */
@Serializable
data class PendingApproval(
    val approvalId: String,
    val objectiveId: String,
    val approvalClass: String,
    val description: String,
    val status: PendingApprovalStatus,
    val createdAt: Instant,
    val evidenceRef: String? = null,
    val resolvedAt: Instant? = null,
    val resolution: String? = null,
)
