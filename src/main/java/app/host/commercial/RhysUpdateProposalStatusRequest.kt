/*
 * Serializable request whose status must decode as a RhysProposalStatus, unlike the free-text
 * action status request.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class RhysUpdateProposalStatusRequest(
    val status: RhysProposalStatus,
    val founderApproved: Boolean = false,
    val notes: String = "",
)
