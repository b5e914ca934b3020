/*
 * Carries the fields needed to create a sales opportunity, as a kotlinx.serialization payload with
 * defaults for everything except the account and name.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only accountId and name have no defaults, so decoding fails if either is missing; omitted fields
 * fall back to QUALIFIED stage, the exec-calder offer key, NZD currency, or null.
 */
@Serializable
public data class RhysCreateOpportunityRequest(
    val opportunityId: String? = null,
    val accountId: String,
    val name: String,
    val stage: RhysPipelineStage = RhysPipelineStage.QUALIFIED,
    val recommendedOfferKey: String = "exec-calder",
    val amountMinor: Long? = null,
    val currency: String = "NZD",
    val billingInterval: String? = null,
    val expectedCloseDate: String? = null,
    val nextStep: String? = null,
    val nextStepDueAt: String? = null,
    val economicBuyerContactId: String? = null,
    val championContactId: String? = null,
    val stageEnteredAt: String? = null,
    val lastActivityAt: String? = null,
    val dataClassification: RhysDataClassification? = null,
)
