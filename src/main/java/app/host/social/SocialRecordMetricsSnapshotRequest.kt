/*
 * Holds one metrics snapshot for a social record, decodable from JSON through
 * kotlinx.serialization.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Omitted engagement counts decode as null rather than zero, while omitted attribution counters
 * become 0 and provider and source take their defaults.
 */
@Serializable
data class SocialRecordMetricsSnapshotRequest(
    val provider: SocialProviderType = SocialProviderType.LINKEDIN,
    val impressions: Int? = null,
    val reach: Int? = null,
    val clicks: Int? = null,
    val reactions: Int? = null,
    val likes: Int? = null,
    val comments: Int? = null,
    val shares: Int? = null,
    val saves: Int? = null,
    val followersCount: Int? = null,
    val qualifiedSiteVisits: Int = 0,
    val attributedRegistrations: Int = 0,
    val attributedCheckouts: Int = 0,
    val source: String = "VERIFIED_LINKEDIN_ANALYTICS"
)
