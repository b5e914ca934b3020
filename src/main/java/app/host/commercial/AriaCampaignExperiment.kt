/*
 * Holds one two-variant campaign experiment as a single immutable record: its hypothesis,
 * variants, metrics, cost, sample counts and outcome. Every field is text, a number or a string
 * list, so kotlinx.serialization can encode it without custom serializers; recording new counts or
 * a decision means building a changed copy.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only the identifiers, name, hypothesis, both variants, primaryMetric, minimumSampleSize and
 * createdAt must be supplied; any other field missing from decoded input takes its default, so
 * observed counts start at zero with decision CONTINUE. Status and decision are free strings that
 * nothing here checks.
 */
@Serializable
data class AriaCampaignExperiment(
    val experimentId: String,
    val campaignId: String,
    val name: String,
    val hypothesis: String,
    val audience: String = "NZ Founder-Led & Finance-Stretched SMEs (10 to 100 employees)",
    val channel: String = "WEBSITE_CONVERSION_FUNNEL",
    val action: String = "Route high-intent KESTREL visitors directly to /register?returnTo=%2Fportal%2Fbilling with sample Board Pack workflow proof and transparent Revolut Live NZ\$299/month excl. GST disclosure.",
    val ownerExecutive: String = "aria",
    val startDate: String = "",
    val endOrReviewPoint: String = "",
    val baseline: String = "0 external paid subscriptions; 0 leads in retained lead store (M1=0, M2=0); 2 implemented P0 CRO routing & pricing disclosure improvements.",
    val variantA: String,
    val variantB: String,
    val primaryMetric: String,
    val secondaryMetrics: List<String> = listOf("PRICING_PAGE_TO_REGISTRATION_RATE", "CHECKOUT_TO_PAID_SUBSCRIPTION_RATE"),
    val costSummary: String = "NZ\$0.00 (Zero-cash discipline; internal engineering & existing hosting)",
    val costMinor: Long = 0,
    val minimumSampleSize: Int,
    val observedSampleSizeA: Int = 0,
    val observedSampleSizeB: Int = 0,
    val observedConversionsA: Int = 0,
    val observedConversionsB: Int = 0,
    val resultSummary: String = "Awaiting sufficient live conversion volume before causal effect claim.",
    val decision: String = "CONTINUE",
    val learning: String = "Baseline conversion instrumentation and direct /register?returnTo=%2Fportal%2Fbilling routing active; zero fabricated conversions.",
    val status: String = "READY_AWAITING_TRAFFIC",
    val conclusion: String = "NO_FABRICATED_DATA_AWAITING_REAL_TRAFFIC",
    val createdAt: String
)
