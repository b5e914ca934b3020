package app.shared.domain

import kotlinx.serialization.Serializable

/** Class of a claim merged into canonical reality, with the weakest evidence tier that may carry it. */
@Serializable
enum class ClaimClass(val minimumTier: EvidenceTier) {
    /**
     * Example: WILLINGNESS_TO_PAY needs an E4_EXTERNAL_COMMITMENT-tier source or stronger.
     */
    PUBLIC_COMPANY_FACT(EvidenceTier.E2_EXTERNAL_AUTHORITATIVE_OBSERVATION),
    POSITIONING_BELIEF(EvidenceTier.E3_EXTERNAL_BEHAVIOURAL_SIGNAL),
    WILLINGNESS_TO_PAY(EvidenceTier.E4_EXTERNAL_COMMITMENT),
}
