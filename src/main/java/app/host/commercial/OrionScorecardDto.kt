/*
 * Holds one scorecard snapshot as counts, a percentage, a grade and text fields, with no logic of
 * its own, so every value is set by whoever builds it.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Lets kotlinx.serialization generate a serializer; because no property is nullable or has a
 * default, decoding fails unless every field is present.
 */
@Serializable
data class OrionScorecardDto(
    val scorecardId: String,
    val periodLabel: String,
    val activeSourcesCount: Int,
    val allowedSourcesCount: Int,
    val totalEvidenceItemsCount: Int,
    val trackedMarketsCount: Int,
    val trackedCompetitorsCount: Int,
    val trackedPricingBenchmarksCount: Int,
    val trackedIcpProfilesCount: Int,
    val trackedTechnologiesCount: Int,
    val trackedRegulationsCount: Int,
    val highConfidenceClaimsCount: Int,
    val mediumConfidenceClaimsCount: Int,
    val lowConfidenceClaimsCount: Int,
    val freshClaimsPct: Double,
    val openContradictionsCount: Int,
    val activeRecommendationsCount: Int,
    val pendingFounderApprovalsCount: Int,
    val executiveHandoffsCount: Int,
    val overallReadinessGrade: String,
    val obsidianPath: String,
    val generatedAt: String
)
