package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** [proposalId] must repeat the id in the route. */
@Serializable
data class ApproveProposalRequest(
    val proposalId: String,
    val idempotencyKey: String,
)
