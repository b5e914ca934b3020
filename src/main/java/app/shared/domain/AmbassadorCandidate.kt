package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class AmbassadorCandidate(
    val candidateId: String,
    val approvalState: ApprovalState,
    /** A real ambassador designation; rejected fail-closed. */
    val realDesignation: Boolean = false,
) {
    @Serializable
    enum class ApprovalState { CANDIDATE, PENDING_APPROVAL, APPROVED, REJECTED }
}
