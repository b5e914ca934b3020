/*
 * Holds one sales opportunity as an immutable value that kotlinx.serialization can encode and
 * decode, with money kept as Long minor units and dates and timestamps kept as plain strings.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of decoded input and then take those values. Nothing here
 * derives weightedAmountMinor from amountMinor and probabilityPct, or checks the score ranges, so
 * any link between them is up to the code that builds instances.
 */
@Serializable
data class RhysOpportunity(
    val opportunityId: String,
    val tenantId: String,
    val accountId: String,
    val accountName: String,
    val name: String,
    val stage: RhysPipelineStage,
    val recommendedOfferKey: String,
    val recommendedOfferName: String,
    val pricingTier: String,
    val amountMinor: Long,
    val currency: String = "NZD",
    val billingInterval: String = "MONTH",
    val probabilityPct: Int,
    val weightedAmountMinor: Long,
    val expectedCloseDate: String? = null,
    val qualificationScore: Int,
    val riskScore: Int,
    val momentumScore: Int,
    val nextStep: String? = null,
    val nextStepDueAt: String? = null,
    val ownerId: String = "founder",
    val economicBuyerContactId: String? = null,
    val championContactId: String? = null,
    val stageEnteredAt: String,
    val lastActivityAt: String,
    val winLossReason: String? = null,
    val competitor: String? = null,
    val lessonLearned: String? = null,
    val evidenceRefs: List<String> = emptyList(),
    val dataClassification: RhysDataClassification = RhysDataClassification.LIVE,
    val createdAt: String,
    val updatedAt: String,
)
