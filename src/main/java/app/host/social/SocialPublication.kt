/*
 * Holds one record of a post being published to a social provider, with its request preview, the
 * provider's response details, any failure information, a retry count and a metrics state.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be missing from the input; every field without a default
 * must be present.
 */
@Serializable
data class SocialPublication(
    val publicationId: String,
    val postId: String,
    val tenantId: String,
    val provider: SocialProviderType,
    val channelId: String = "",
    val idempotencyKey: String,
    val mode: String,
    val externalPostUrn: String? = null,
    val externalPermalink: String? = null,
    val requestPayloadPreview: String,
    val responseCode: Int? = null,
    val publishedAt: String? = null,
    val failureCategory: SocialFailureCategory? = null,
    val failureReason: String? = null,
    val retryCount: Int = 0,
    val metricsState: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val status: String,
)
