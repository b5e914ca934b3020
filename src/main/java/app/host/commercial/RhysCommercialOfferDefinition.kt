package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Commercial offer definition: packages a product or service into an explicit,
 * NZ-pricing-ready offer.
 *
 * Prices in [standardPriceMinor] are minor units (cents) of [currency], which defaults to NZD.
 * NZ GST defaults to 15% via [nzGstRatePct].
 */
@Serializable
data class RhysCommercialOfferDefinition(
    /** Stable identifier for this commercial offer. */
    val offerKey: String,
    /** Human-readable name (customer-facing). */
    val displayName: String,
    /** Offer category. */
    val category: String,
    /** Pricing tier. */
    val pricingTier: String,
    /** Standard list price in minor units (cents) excluding GST. */
    val standardPriceMinor: Long,
    /** Currency code. Default NZD. */
    val currency: String = "NZD",
    /** Billing interval. */
    val billingInterval: String,
    /** NZ GST rate as a percentage (e.g. 15). */
    val nzGstRatePct: Int = 15,
    /** GST-inclusive price in minor units (cents). */
    val nzPriceInclGstMinor: Long,
    /** The customer this offer is aimed at. */
    val idealCustomerProfile: String,
    /** Primary problem solved (one line). */
    val problemSolved: String,
    /** Core value proposition (customer-facing). */
    val valueProposition: String,
    /** Entry motion: how the customer discovers and begins this offer. */
    val entryMotion: String,
    /** Expansion path: what this offer leads to next. */
    val expansionPath: String,
    /** Required prerequisites: what must exist before this offer can be sold. */
    val requiredPrerequisites: List<String>,
    /** Maximum discount percentage that may be applied autonomously. 0.0 = none. */
    val maxAutonomousDiscountPct: Double = 0.0,
)
