package app.host.commercial

import kotlinx.serialization.Serializable

/** Founder decision on a pending RHYS commercial approval; decision is APPROVE or REJECT. */
@Serializable
data class RhysDecideApprovalRequest(
    val approvalId: String,
    val decision: String,
    val decisionNote: String? = null,
)
