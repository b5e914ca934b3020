package app.shared.domain

import kotlinx.serialization.Serializable

/**
 * Approval status is separate from executeExternally, so even an APPROVED incentive must not spend
 * externally.
 */
@Serializable
data class IncentiveProposal(
    val incentiveId: String,
    val status: Status,
    /** External execution (spend) is prohibited; a true value is rejected fail-closed. */
    val executeExternally: Boolean = false,
) {
    @Serializable
    enum class Status { PROPOSED, PENDING_APPROVAL, APPROVED, REJECTED }
}
