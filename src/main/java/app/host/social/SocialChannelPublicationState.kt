/*
 * Holds the serializable publication record for one social post on one channel: provider and
 * channel, external id and link, status and timestamps, failure details, retry count and metrics
 * access.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Only provider, channelId and idempotencyKey lack defaults, so a new record starts as DRAFT with
 * zero retries and NOT_AUTHORISED metrics.
 */
@Serializable
data class SocialChannelPublicationState(
    val provider: SocialProviderType,
    val channelId: String,
    val externalPublicationId: String? = null,
    val externalPermalink: String? = null,
    val status: SocialPostState = SocialPostState.DRAFT,
    val scheduledAt: String? = null,
    val publishedAt: String? = null,
    val failureCategory: SocialFailureCategory? = null,
    val failureReason: String? = null,
    val retryCount: Int = 0,
    val metricsState: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val idempotencyKey: String
)
