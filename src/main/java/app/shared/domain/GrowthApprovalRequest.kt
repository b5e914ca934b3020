/*
 * Serializable approval request for a growth action in one ApprovalDomain, carrying its state, the
 * approver and, once decided, who approved it, when, why and until when.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * createdAt comes from the system clock when not supplied; traceId falls back to requestId only
 * when myelinId is null.
 */
@Serializable
data class GrowthApprovalRequest(
    val requestId: String,
    val domain: ApprovalDomain,
    val approverId: String,
    val description: String,
    val costImplication: String? = null,
    val state: GrowthApprovalState,
    val condition: String? = null,
    val approvedBy: String? = null,
    val approvedAt: Instant? = null,
    val expiresAt: Instant? = null,
    val decisionReason: String? = null,
    val myelinId: String? = null,
    val createdAt: Instant = Clock.System.now(),
    val traceId: String = myelinId ?: requestId,
)
