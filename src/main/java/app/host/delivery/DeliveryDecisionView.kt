/*
 * Serializable view pairing a delivery decision with its approval state, optional expiry text and
 * required flag.
 */
package app.host.delivery

import app.shared.contracts.http.ApprovalStateDto
import kotlinx.serialization.Serializable

@Serializable
data class DeliveryDecisionView(
    val decision: DeliveryDecision,
    val approvalState: ApprovalStateDto,
    val expiresAt: String?,
    val decisionRequired: Boolean,
)
