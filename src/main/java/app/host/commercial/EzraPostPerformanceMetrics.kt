/*
 * Holds engagement counts for one post as a serializable value whose defaults give all-zero counts
 * and no update time.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so kotlinx.serialization can decode input that leaves out any key.
 */
@Serializable
data class EzraPostPerformanceMetrics(
    val impressions: Int = 0,
    val reactions: Int = 0,
    val comments: Int = 0,
    val shares: Int = 0,
    val clicks: Int = 0,
    val qualifiedSiteVisits: Int = 0,
    val calderTrialOrCheckoutStarts: Int = 0,
    val source: String = "UNPUBLISHED_ZERO_BASELINE",
    val lastUpdatedAt: String? = null,
)
