/*
 * Carries the target proposal state and an optional reason string.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProposalStateRequest(
    val state: ProposalStateDto,
    val reason: String? = null,
)
