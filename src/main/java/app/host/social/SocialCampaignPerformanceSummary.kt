/*
 * Holds one campaign's post counts, optional engagement metrics and attributed site outcomes as a
 * kotlinx-serializable record.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Engagement fields default to null, so an unknown metric stays distinct from zero; visit,
 * registration and checkout counts default to 0.
 */
@Serializable
data class SocialCampaignPerformanceSummary(
    val campaignId: String,
    val campaignName: String,
    val utmCampaign: String,
    val postsCount: Int,
    val publishedPostsCount: Int,
    val impressions: Int? = null,
    val clicks: Int? = null,
    val reactions: Int? = null,
    val comments: Int? = null,
    val shares: Int? = null,
    val qualifiedSiteVisits: Int = 0,
    val attributedRegistrations: Int = 0,
    val attributedCheckouts: Int = 0
)
