package app.host.social

import kotlinx.serialization.Serializable

/**
 * Performance intelligence for social adapter metrics.
 */
@Serializable
data class SocialNormalisedPerformanceSummary(
    val topChannel: SocialProviderType? = null,
    val topPostId: String? = null,
    val topContentTheme: String? = null,
    val engagementByChannel: Map<SocialProviderType, Double?> = emptyMap(),
    val engagementTrend: String = "AWAITING_OBSERVED_MULTI_PERIOD_SAMPLE",
    val publishingConsistency: String = "",
    val publishingConsistencyPct: Double = 0.0,
    val observedSampleSize: Int = 0,
    val providerSummaries: List<SocialProviderPerformanceSummary> = emptyList(),
    val canonicalMetrics: List<SocialNormalisedMetricRecord> = emptyList(),
    /** Defaults to [canonicalMetrics]. */
    val normalisedMetrics: List<SocialNormalisedMetricRecord> = canonicalMetrics,
)
