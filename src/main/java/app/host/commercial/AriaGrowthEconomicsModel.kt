/*
 * Holds a serializable snapshot of growth economics: money amounts as Long values in one currency,
 * conversion rates and payback as nullable Doubles, per-channel items, and required text notes.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The last three properties have no defaults, so callers and decoded input must supply them. The
 * default price including GST, 34385, is 29900 × 1.15, but the two fields are not linked.
 */
@Serializable
data class AriaGrowthEconomicsModel(
    val sourceExecutiveId: String = "calder",
    val currency: String = "NZD",
    val approvedMonthlyPriceExclGstMinor: Long = 29900L,
    val approvedMonthlyPriceInclNzGstMinor: Long = 34385L,
    val totalAcquisitionSpendMinor: Long = 0,
    val totalExperimentCostMinor: Long = 0,
    val cacMinor: Long? = null,
    val visitorToRegistrationConversionPct: Double? = null,
    val registrationToCheckoutConversionPct: Double? = null,
    val checkoutToPaidConversionPct: Double? = null,
    val qualifiedPipelineCount: Int = 0,
    val qualifiedPipelineAnnualizedValueMinor: Long = 0,
    val verifiedRevenueImpactMrrMinor: Long = 0,
    val paybackMonths: Double? = null,
    val channelEconomics: List<AriaChannelEconomicsItem> = emptyList(),
    val marginalValueAssessment: String,
    val missingInputsForFullEconomics: List<String>,
    val calderVerificationNote: String,
)
