/*
 * Holds one social provider's post outcome counts and optional engagement figures as a
 * kotlinx.serialization value, together with a list of normalised metric records that is empty by
 * default.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Scheduled, published and failed counts default to the matching posts counts, so supplying only
 * the posts counts fills both names. Engagement figures stay null rather than zero when not
 * supplied.
 */
@Serializable
data class SocialProviderPerformanceSummary(
    val provider: SocialProviderType,
    val publishedPostsCount: Int = 0,
    val scheduledPostsCount: Int = 0,
    val failedPostsCount: Int = 0,
    val scheduledCount: Int = scheduledPostsCount,
    val publishedCount: Int = publishedPostsCount,
    val failedCount: Int = failedPostsCount,
    val withheldCount: Int = 0,
    val impressions: Int? = null,
    val reach: Int? = null,
    val reactions: Int? = null,
    val likes: Int? = null,
    val comments: Int? = null,
    val shares: Int? = null,
    val clicks: Int? = null,
    val saves: Int? = null,
    val followers: Int? = null,
    val topPostId: String? = null,
    val topContentTheme: String? = null,
    val totalObservedInteractions: Int = 0,
    val engagementRatePct: Double? = null,
    val metrics: List<SocialNormalisedMetricRecord> = emptyList()
)
