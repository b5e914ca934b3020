/*
 * Result of approving a proposal: the skill, its approved version and the proposal state.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ApproveProposalResponse(
    val proposalId: String,
    val skillId: String,
    val approvedVersionId: String,
    val state: ProposalStateDto,
)
