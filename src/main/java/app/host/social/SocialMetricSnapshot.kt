/*
 * Holds one post's social metrics for a tenant as a serializable record, pairing most nullable
 * counts with a capability state for that metric; comments, shares and the engagement rate have no
 * state. Counts default to null, while the three attribution counts default to zero.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * The serializer requires only snapshotId, postId, tenantId and capturedAt; other missing fields
 * take their defaults. A snapshot built from those four alone has a null reactions count marked
 * SUPPORTED and saves marked UNSUPPORTED. The other states read NOT_AUTHORISED, the window "30d"
 * and the source the LinkedIn awaiting string.
 */
@Serializable
data class SocialMetricSnapshot(
    val snapshotId: String,
    val postId: String,
    val tenantId: String,
    val provider: SocialProviderType = SocialProviderType.LINKEDIN,
    val externalPostId: String? = null,
    val window: String = "30d",
    val impressions: Int? = null,
    val impressionsCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val reach: Int? = null,
    val reachCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val clicks: Int? = null,
    val clicksCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val reactions: Int? = null,
    val reactionsCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.SUPPORTED,
    val likes: Int? = null,
    val likesCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val comments: Int? = null,
    val shares: Int? = null,
    val saves: Int? = null,
    val savesCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.UNSUPPORTED,
    val followersCount: Int? = null,
    val followersCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val engagementRatePct: Double? = null,
    val qualifiedSiteVisits: Int = 0,
    val attributedRegistrations: Int = 0,
    val attributedCheckouts: Int = 0,
    val normalisedMetrics: List<SocialNormalisedMetricRecord> = emptyList(),
    val source: String = "AWAITING_LIVE_LINKEDIN_TELEMETRY",
    val capturedAt: String
)
