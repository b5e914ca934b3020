package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A domain-owned claim routed to its owning executive for approval. */
@Serializable
data class DomainApprovalRequest(
    val approvalId: String,
    val claimId: String,
    val domain: ClaimDomain,
    val owningExecutive: String,
    val requestedAt: Instant,
    val decision: DomainApprovalDecision = DomainApprovalDecision.PENDING,
    val decidedBy: String? = null,
    val decidedAt: Instant? = null,
    val reason: String? = null,
    val traceId: String,
)
