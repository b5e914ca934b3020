/*
 * Holds one commercial proposal as a plain immutable record: the customer's problem and desired
 * outcome, the included scope, the priced offer with tax and total, terms, validity and founder
 * approval state, so it can be copied and serialized whole.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The generated serializer lets input omit discountPct, currency and validityPeriodDays, which
 * then take 0, "NZD" and 30. The class checks no link between price, tax and total, or between
 * validityPeriodDays and validUntilDate.
 */
@Serializable
data class RhysCommercialProposal(
    val proposalId: String,
    val opportunityId: String,
    val organisationId: String,
    val organisationName: String,
    val title: String,
    val customerProblem: String,
    val desiredOutcome: String,
    val scopeIncluded: List<String>,
    val productOfferKey: String,
    val productOfferName: String,
    val basePriceMinor: Long,
    val discountPct: Int = 0,
    val proposedPriceExTaxMinor: Long,
    val taxMinor: Long,
    val totalPriceIncTaxMinor: Long,
    val currency: String = "NZD",
    val billingInterval: String,
    val pricingSourceAuthority: String,
    val implementationAssumptions: List<String>,
    val timelineSummary: String,
    val dependencies: List<String>,
    val exclusions: List<String>,
    val commercialTerms: List<String>,
    val successMeasures: List<String>,
    val validityPeriodDays: Int = 30,
    val validUntilDate: String,
    val standardOfferCompliant: Boolean,
    val requiresFounderApproval: Boolean,
    val founderApprovalState: RhysApprovalState,
    val status: String,
    val createdAt: String,
    val updatedAt: String
)
