/*
 * Holds one tenant's whole social platform state as a single serializable record: its provider and
 * founder settings, plus lists of channels, accounts, plans, campaigns, assets, posts, engagement,
 * comments, dry runs and audit events.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Only metaProviderConfig has a default, so stored data that lacks it still decodes, while any
 * other missing field makes deserialization fail.
 */
@Serializable
internal data class StoredSocialPlatformAggregate(
    val tenantId: String,
    val channels: List<SocialChannel>,
    val accounts: List<SocialAccount>,
    val providerConfig: SocialProviderConfiguration,
    val metaProviderConfig: MetaProviderConfiguration = MetaProviderConfiguration(lastVerifiedAt = "2026-10-27T00:00:00Z"),
    val founderControls: SocialFounderControlConfig,
    val contentPlans: List<SocialContentPlan>,
    val campaigns: List<SocialCampaign>,
    val assets: List<SocialAsset>,
    val posts: List<SocialPost>,
    val engagements: List<SocialEngagement>,
    val comments: List<SocialCommentItem>,
    val dryRuns: List<SocialPublishDryRunResult>,
    val auditTrail: List<SocialAuditEvent>,
    val updatedAt: String,
)
