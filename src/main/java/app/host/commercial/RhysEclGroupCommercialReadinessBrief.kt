/*
 * Holds one account's commercial readiness brief as an immutable value: identity and stakeholder
 * strings, four free-text lists, two Long amounts and a currency code.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Serializable lets the currency field be missing from input, in which case it decodes as "NZD";
 * updatedAt stays an unparsed String.
 */
@Serializable
data class RhysEclGroupCommercialReadinessBrief(
    val accountId: String,
    val customerTenantId: String,
    val legalName: String,
    val primaryStakeholderName: String,
    val primaryStakeholderRole: String,
    val verifiedCommercialFacts: List<String>,
    val strategicInferences: List<String>,
    val recommendedNextActions: List<String>,
    val recommendedOffers: List<String>,
    val verifiedContractedRevenueMinor: Long,
    val pipelineOpportunityAmountMinor: Long,
    val currency: String = "NZD",
    val truthfulnessGuarantee: String,
    val updatedAt: String
)
