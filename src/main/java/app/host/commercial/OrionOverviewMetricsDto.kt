/*
 * Bundles overview counts of sources, evidence, tracked items, signals, contradictions,
 * recommendations, approvals and handoffs into one serializable value.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding input that lacks any count fails rather than yielding
 * zero.
 */
@Serializable
data class OrionOverviewMetricsDto(
    val activeSources: Int,
    val evidenceItems: Int,
    val trackedMarkets: Int,
    val trackedCompetitors: Int,
    val trackedPricingBenchmarks: Int,
    val trackedIcpSegments: Int,
    val trackedTechnologies: Int,
    val trackedRegulations: Int,
    val publishedClaims: Int,
    val opportunitySignals: Int,
    val threatSignals: Int,
    val openContradictions: Int,
    val activeRecommendations: Int,
    val pendingFounderApprovals: Int,
    val executiveHandoffs: Int
)
