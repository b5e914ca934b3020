/*
 * Holds a serializable comparison of posting counts and engagement metrics for two labelled
 * periods.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Only comparisonNote lacks a default, so it must be supplied when constructing or decoding;
 * nullable metrics default to null, keeping unavailable data distinct from zero.
 */
@Serializable
data class SocialPeriodComparisonSummary(
    val currentPeriodLabel: String = "Current 30-Day Window",
    val previousPeriodLabel: String = "Prior 30-Day Window",
    val currentPostsPublished: Int = 0,
    val previousPostsPublished: Int = 0,

    val currentImpressions: Int? = null,
    val previousImpressions: Int? = null,

    val currentClicks: Int? = null,
    val previousClicks: Int? = null,

    val currentEngagementRatePct: Double? = null,
    val previousEngagementRatePct: Double? = null,

    val comparisonNote: String
)
