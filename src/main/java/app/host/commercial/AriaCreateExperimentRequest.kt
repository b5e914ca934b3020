/*
 * Defines an immutable, serializable record describing a campaign experiment: its hypothesis, two
 * variants, metrics, cost and minimum sample size.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, the input must include campaignId, name, hypothesis, variantA and variantB, or
 * decoding fails. Any other missing field takes its default, so a body with only those five yields
 * minimumSampleSize 100, costMinor 0 and allowMaterialModificationOfStoppedHypothesis false.
 */
@Serializable
data class AriaCreateExperimentRequest(
    val campaignId: String,
    val name: String,
    val hypothesis: String,
    val audience: String = "NZ Founder-Led & Finance-Stretched SMEs (10 to 100 employees)",
    val channel: String = "WEBSITE_CONVERSION_FUNNEL",
    val action: String = "Execute conversion or acquisition test against baseline funnel telemetry.",
    val ownerExecutive: String = "aria",
    val startDate: String = "",
    val endOrReviewPoint: String = "",
    val baseline: String = "Observed Control Plane baseline prior to experiment execution.",
    val variantA: String,
    val variantB: String,
    val primaryMetric: String = "REGISTRATION_TO_CHECKOUT_CONVERSION_RATE",
    val secondaryMetrics: List<String> = listOf("PRICING_PAGE_TO_REGISTRATION_RATE", "CHECKOUT_TO_PAID_SUBSCRIPTION_RATE"),
    val costSummary: String = "NZ$0.00 (Zero-cash discipline)",
    val costMinor: Long = 0,
    val minimumSampleSize: Int = 100,
    val allowMaterialModificationOfStoppedHypothesis: Boolean = false
)
