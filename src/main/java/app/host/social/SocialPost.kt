/*
 * Holds one social post as an immutable record: its content, claims and evidence, quality verdict,
 * lifecycle state, version history, optional approval, schedule and publication, per-channel
 * variants and publication states, tracking parameters, last failure and audit timestamps. Updates
 * are made by copying the record, because every property is read-only. Unless given, a post
 * targets LinkedIn, Facebook and Instagram, starts at version 1 and has empty lists and no
 * approval, schedule or publication.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, properties that have defaults may be absent when decoding and take
 * those defaults, while ones without defaults, such as title or idempotencyKey, must be present or
 * decoding fails.
 */
@Serializable
data class SocialPost(
    val postId: String,
    val tenantId: String,
    val channelId: String,
    val accountId: String,
    val campaignId: String,
    val planId: String,
    val contentTheme: String,
    // postArchetype identifies the post type.
    // targetChannels declares all intended channels at creation.
    val postArchetype: String = "MASTER_SOCIAL_POST",
    val targetChannels: List<SocialProviderType> = listOf(
        SocialProviderType.LINKEDIN,
        SocialProviderType.FACEBOOK,
        SocialProviderType.INSTAGRAM
    ),
    val format: SocialPostFormat = SocialPostFormat.TEXT_LINK,
    val title: String,
    val hook: String,
    val body: String,
    val callToAction: String,
    val targetUrl: String,
    val hashtags: List<String> = emptyList(),
    val assetIds: List<String> = emptyList(),
    val claims: List<String> = emptyList(),
    val evidenceRefs: List<String> = emptyList(),
    val unverifiedClaims: List<String> = emptyList(),
    val qualityResult: String,
    val qualityEvaluation: SocialQualityEvaluation,
    val state: SocialPostState,
    val currentVersion: Int = 1,
    val versions: List<SocialPostVersion> = emptyList(),
    val approval: SocialApproval? = null,
    val schedule: SocialSchedule? = null,
    val publication: SocialPublication? = null,
    // Channel variant tracking
    val variants: List<SocialChannelVariant> = emptyList(),
    val channelStates: Map<SocialProviderType, SocialChannelPublicationState> = emptyMap(),
    val idempotencyKey: String,
    val utmSource: String = "linkedin",
    val utmMedium: String = "organic_social",
    val utmCampaign: String = "acme_cfo_nz_launch_2026",
    val utmContent: String = "company_page_post",
    val lastFailureCategory: SocialFailureCategory? = null,
    val lastFailureMessage: String? = null,
    val createdBy: String,
    val createdAt: String,
    val updatedAt: String
)
