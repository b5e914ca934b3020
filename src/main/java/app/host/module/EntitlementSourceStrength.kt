package app.host.module

import app.shared.contracts.http.EntitlementSourceTypeDto

/**
 * Strength ranking for [EntitlementSourceTypeDto]; a higher [rank] is a stronger source.
 * [from] maps every source type explicitly onto a strength.
 */
enum class EntitlementSourceStrength(val rank: Int) {
    /** The strongest source. */
    SUBSCRIPTION(8),
    /**
     * Ranks are distinct and descend in declaration order, so comparing rank gives the same order
     * as comparing ordinal in reverse.
     */
    ENTERPRISE(7),
    PLAN(6),
    LICENSE(5),
    BUNDLE(4),
    PROMOTION(3),
    TRIAL(2),
    MANUAL_GRANT(1),
    /**
     * Rank 0 is the weakest strength.
     */
    FREE(0),
    ;

    companion object {
        /**
         * The when has no else branch, so adding a new EntitlementSourceTypeDto value stops this
         * from compiling until it is given a strength.
         */
        fun from(type: EntitlementSourceTypeDto): EntitlementSourceStrength = when (type) {
            EntitlementSourceTypeDto.SUBSCRIPTION -> SUBSCRIPTION
            EntitlementSourceTypeDto.ENTERPRISE -> ENTERPRISE
            EntitlementSourceTypeDto.PLAN -> PLAN
            EntitlementSourceTypeDto.LICENSE -> LICENSE
            EntitlementSourceTypeDto.BUNDLE -> BUNDLE
            EntitlementSourceTypeDto.PROMOTION -> PROMOTION
            EntitlementSourceTypeDto.TRIAL -> TRIAL
            EntitlementSourceTypeDto.MANUAL_GRANT -> MANUAL_GRANT
            EntitlementSourceTypeDto.FREE -> FREE
            // Billing and dev provisioning sources rank as subscriptions.
            EntitlementSourceTypeDto.EXTERNAL_BILLING,
            EntitlementSourceTypeDto.DEV_PROVISIONING,
            -> SUBSCRIPTION
        }
    }
}
