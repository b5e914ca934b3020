/*
 * Holds one inbound sales lead as a kotlinx-serializable record, linking a tenant's company
 * contact to a scored recommended offer and its optional converted opportunity.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; a lead then starts as NEW and LIVE, with no
 * account, email or opportunity.
 */
@Serializable
data class RhysInboundLead(
    val leadId: String,
    val tenantId: String,
    val accountId: String? = null,
    val companyName: String,
    val contactName: String,
    val contactEmail: String? = null,
    val sourceChannel: String,
    val intentSignal: String,
    val recommendedOfferKey: String,
    val qualificationScore: Int,
    val status: String = "NEW",
    val convertedOpportunityId: String? = null,
    val dataClassification: RhysDataClassification = RhysDataClassification.LIVE,
    val capturedAt: String,
    val updatedAt: String,
)
