package app.shared.domain

import kotlinx.serialization.Serializable

/** A growth message awaiting approval; state follows the approval request raised for it. */
@Serializable
data class GrowthMessageProposal(
    val messageId: String,
    val messageText: String,
    val approvalDomain: ApprovalDomain,
    val state: GrowthApprovalState = GrowthApprovalState.REQUESTED,
)
