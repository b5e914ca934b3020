/*
 * Holds one tenant's social posting analytics as a single kotlinx.serialization value: post counts
 * by status, per-channel status maps, optional metric totals each paired with a capability state,
 * top performers, nested campaign, period and normalised summaries, and recommendations.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Metric totals default to null with capability NOT_AUTHORISED, except saves, which default to
 * UNSUPPORTED; channel maps and lists default to empty. The tenant, counts, periodComparison,
 * truthfulnessNotice and generatedAt have no defaults, so they must be passed when constructing
 * and must be present when decoding. generatedAt is kept as a plain String.
 */
@Serializable
data class SocialAnalyticsOverview(
    val tenantId: String,
    val postsTotalCount: Int,
    val postsPublishedCount: Int,
    val postsScheduledCount: Int,
    val postsApprovedCount: Int,
    val postsWithheldCount: Int,
    val scheduledByChannel: Map<SocialProviderType, Int> = emptyMap(),
    val publishedByChannel: Map<SocialProviderType, Int> = emptyMap(),
    val failedByChannel: Map<SocialProviderType, Int> = emptyMap(),
    val withheldByChannel: Map<SocialProviderType, Int> = emptyMap(),
    val totalImpressions: Int? = null,
    val impressionsCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val totalReach: Int? = null,
    val reachCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val totalClicks: Int? = null,
    val clicksCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val totalSaves: Int? = null,
    val savesCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.UNSUPPORTED,
    val totalReactions: Int? = null,
    val totalComments: Int? = null,
    val totalShares: Int? = null,
    val overallEngagementRatePct: Double? = null,
    val topPerformingPostId: String? = null,
    val topPerformingTheme: String? = null,
    val topPerformingChannel: SocialProviderType? = null,
    val campaignPerformance: List<SocialCampaignPerformanceSummary> = emptyList(),
    val periodComparison: SocialPeriodComparisonSummary,
    val normalisedPerformance: SocialNormalisedPerformanceSummary = SocialNormalisedPerformanceSummary(),
    val learningRecommendations: List<SocialLearningRecommendation> = emptyList(),
    val truthfulnessNotice: String,
    val generatedAt: String
)
