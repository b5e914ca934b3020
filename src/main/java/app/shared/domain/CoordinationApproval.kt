package app.shared.domain

import kotlinx.serialization.Serializable

/** One executive asking another to approve; self-approval is refused. */
@Serializable
data class CoordinationApproval(
    val approvalId: String,
    val objectiveId: String? = null,
    val requestingExecutiveId: String,
    val approverExecutiveId: String,
    val status: ApprovalStatus = ApprovalStatus.PENDING,
)
