/*
 * Holds one channel-specific variant of a master post as a serializable record, carrying its
 * content, compliance flags, quality evaluation, lifecycle state and publication or failure
 * details for one provider account.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * When decoded, fields with defaults may be absent: a variant then starts in DRAFT with zero
 * retries, metrics NOT_AUTHORISED, all three compliance flags true, and no approval, schedule or
 * publication.
 */
@Serializable
data class SocialChannelVariant(
    val variantId: String,
    val variantType: String = "",
    val masterPostId: String,
    val tenantId: String,
    val provider: SocialProviderType,
    val channelId: String,
    val accountId: String,
    val campaignId: String = "",
    val voiceProfile: String,
    val format: SocialPostFormat,
    val title: String,
    val hook: String,
    val body: String,
    val callToAction: String,
    val targetUrl: String,
    val hashtags: List<String> = emptyList(),
    val assetIds: List<String> = emptyList(),
    val claims: List<String> = emptyList(),
    val evidenceRefs: List<String> = emptyList(),
    val factualClaimsMatchMaster: Boolean = true,
    val brandConstraintsPassed: Boolean = true,
    val assetRightsVerified: Boolean = true,
    val qualityResult: String,
    val qualityEvaluation: SocialQualityEvaluation,
    val state: SocialPostState = SocialPostState.DRAFT,
    val approval: SocialApproval? = null,
    val schedule: SocialSchedule? = null,
    val publication: SocialPublication? = null,
    val externalPublicationId: String? = null,
    val publishedAt: String? = null,
    val failureCategory: SocialFailureCategory? = null,
    val failureReason: String? = null,
    val retryCount: Int = 0,
    val metricsState: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val idempotencyKey: String,
    val updatedAt: String
) {
    /**
     * Joins the evaluation's blocking reasons with "; ", so ["a", "b"] gives "a; b"; an empty list
     * joins to an empty string, which yields the pass message instead.
     */
    fun blockingSummary(): String = qualityEvaluation.blockingReasons.joinToString("; ").ifEmpty { "All variant checks passed" }
}
