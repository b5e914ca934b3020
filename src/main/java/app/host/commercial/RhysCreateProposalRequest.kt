/*
 * Carries a proposal request for an opportunity, with defaults for the offer key, a zero discount,
 * the timeline and no custom terms.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be missing from the input and take those values; the
 * rest are required.
 */
@Serializable
data class RhysCreateProposalRequest(
    val opportunityId: String,
    val title: String,
    val customerProblem: String,
    val desiredOutcome: String,
    val productOfferKey: String = "exec-calder",
    val discountPct: Int = 0,
    val customPaymentTerms: String? = null,
    val customLegalOrExclusivityNote: String? = null,
    val timelineSummary: String = "Immediate onboarding upon terms acceptance"
)
