/*
 * Serializable set of revenue signal kinds; kotlinx.serialization encodes each value by its
 * constant name, so renaming a constant changes stored JSON.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class RhysRevenueSignalType {
    STALLED_OPPORTUNITY,
    MISSING_NEXT_STEP,
    SINGLE_THREADED_DEAL,
    UNPRICED_PROPOSAL,
    EXPIRED_QUOTE,
    ASSESSMENT_COMPLETE_NO_FOLLOWUP_OFFER,
    HIGH_INTENT_UNCONTACTED_ACCOUNT,
    PRICING_DISCOUNT_DRIFT,
    RENEWAL_AT_RISK,
    EXPANSION_READY_ACCOUNT,
    INACTIVE_CHAMPION,
    NO_ECONOMIC_BUYER_IDENTIFIED,
}
