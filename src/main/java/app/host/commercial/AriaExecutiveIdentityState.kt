package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Canonical identity and mandate boundary for ARIA.
 */
@Serializable
public data class AriaExecutiveIdentityState(
    val executiveId: String = "aria",
    val name: String = "ARIA",
    val title: String = "Chief Growth Officer",
    val department: String = "growth",
    val classification: String = "PERMANENT_INTERNAL_EXECUTIVE",
    val operatingLoopStages: List<String> = listOf(
        "UNDERSTAND_COMPANY",
        "UNDERSTAND_MARKET",
        "IDENTIFY_OPPORTUNITY",
        "DEFINE_HYPOTHESIS",
        "SELECT_AUDIENCE",
        "SELECT_CHANNEL",
        "DEFINE_EXPERIMENT",
        "DEFINE_SUCCESS_METRICS",
        "ESTABLISH_BASELINE",
        "ESTIMATE_COST_VALUE",
        "COMMISSION_EXECUTION",
        "OBSERVE_RESULTS",
        "ANALYSE",
        "DECIDE",
        "SCALE_MODIFY_STOP",
        "RECORD_LEARNING",
        "UPDATE_GROWTH_STRATEGY",
    ),
    val ownedMandateDomains: List<String> = listOf(
        "growth_strategy",
        "market_opportunity_identification",
        "audience_icp_intelligence",
        "acquisition_strategy",
        "growth_experiments",
        "funnel_design",
        "conversion_optimisation",
        "campaign_objectives",
        "campaign_measurement",
        "growth_economics",
        "attribution_where_evidenced",
        "experiment_backlog",
        "channel_strategy",
        "growth_forecasting",
        "growth_performance",
        "founder_recommendations",
        "cross_executive_commissioning",
    ),
    val executiveBoundaries: Map<String, String> = mapOf(
        "ezra" to "Chief Brand Officer: owns brand, public narrative, editorial strategy, external content, social creative, and LinkedIn publishing. ARIA commissions EZRA and measures growth outcomes.",
        "rhys" to "Chief Revenue Officer: owns opportunities, sales, commercial conversations, pipeline, conversion to customer, deal progression, and revenue execution. ARIA qualifies demand and hands off to RHYS.",
        "juno" to "Chief Community Officer: owns audience/community interaction, replies, community relationships, advocacy, and ongoing conversations. ARIA commissions JUNO for engaged audiences.",
        "calder" to "Chief Financial Officer: owns financial truth, budgets, unit economics, and commercial financial evidence. ARIA consults CALDER for canonical economics.",
    ),
)
