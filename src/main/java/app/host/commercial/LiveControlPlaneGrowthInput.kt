/*
 * Carries the primary offer's price, billing settings and growth counters as a serializable value,
 * and derives two counts by taking the larger of each pair of overlapping counters. The GST and
 * total defaults are stored rather than computed, so changing the price default leaves them as
 * they were (29,900 + 4,485 = 34,385).
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Data-only snapshot of the primary offer, billing setup and observed growth counters.
 */
@Serializable
data class LiveControlPlaneGrowthInput(
    val isCorporateColterTenant: Boolean = false,
    val primaryOfferProductKey: String = "exec-calder",
    val primaryOfferDisplayName: String = "CALDER CFO Executive",
    val primaryOfferPriceAmountMinor: Long = 29_900L,
    val primaryOfferCurrency: String = "NZD",
    val primaryOfferInterval: String = "MONTH",
    val nzGstAmountMinor: Long = 4_485L,
    val nzTotalInclGstAmountMinor: Long = 34_385L,
    val checkoutAvailable: Boolean = true,
    val billingProvider: String = "REVOLUT",
    val billingEnvironment: String = "LIVE",
    val observedExternalBusinessTenants: Int = 0,
    val observedApprovedCompanyRegistrations: Int = 0,
    val observedExternalCheckoutSessionsCreated: Int = 0,
    val observedCheckoutSessionsInitiated: Int = 0,
    val observedActiveExternalPaidSubscriptions: Int = 0,
    val observedActivePaidCalderSubscriptions: Int = 0,
    val observedVerifiedExternalMrrMinor: Long = 0L,
) {
    /**
     * Takes the larger of the two session counters instead of adding them, so sessions counted
     * under both fields are not counted twice; for example, 3 created and 5 initiated gives 5. It
     * has no backing field, so it is recomputed on each read and left out of serialization.
     */
    val effectiveCheckoutSessionsInitiated: Int
        get() = maxOf(observedExternalCheckoutSessionsCreated, observedCheckoutSessionsInitiated)

    /**
     * Uses the same larger-of-two rule for active paid subscriptions; for example, 2 external and
     * 0 CALDER gives 2.
     */
    val effectiveActivePaidSubscriptions: Int
        get() = maxOf(observedActiveExternalPaidSubscriptions, observedActivePaidCalderSubscriptions)
}
