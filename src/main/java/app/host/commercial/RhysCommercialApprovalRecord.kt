/*
 * Holds one approval request for non-standard commercial terms on an opportunity, with its state,
 * optional decider and note, and creation and update timestamps.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Decoded input may omit the properties with default values; they then take those defaults.
 */
@Serializable
data class RhysCommercialApprovalRecord(
    val approvalId: String,
    val opportunityId: String,
    val proposalId: String? = null,
    val approvalType: String,
    val requestedByExecutive: String = "rhys",
    val summary: String,
    val nonStandardReason: String,
    val state: RhysApprovalState,
    val decidedByAccountId: String? = null,
    val decisionNote: String? = null,
    val createdAt: String,
    val updatedAt: String
)
