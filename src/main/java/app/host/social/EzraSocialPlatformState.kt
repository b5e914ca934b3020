/*
 * Holds one tenant's whole social publishing state as a single immutable value, stamped with
 * updatedAt. It covers channels and accounts, provider and founder settings, content, posts and
 * engagement, day, week and month calendar projections, analytics, audit events, gate packs and
 * OAuth callback checks.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * When kotlinx.serialization decodes input that lacks the Meta provider, Meta gate pack or OAuth
 * validation fields, it fills in their defaults; every other field is required.
 */
@Serializable
data class EzraSocialPlatformState(
    val tenantId: String,
    val channels: List<SocialChannel>,
    val accounts: List<SocialAccount>,
    val providerConfig: SocialProviderConfiguration,
    val metaProviderConfig: MetaProviderConfiguration = MetaProviderConfiguration(lastVerifiedAt = updatedAtDefault()),
    val founderControls: SocialFounderControlConfig,
    val contentPlans: List<SocialContentPlan>,
    val campaigns: List<SocialCampaign>,
    val assets: List<SocialAsset>,
    val posts: List<SocialPost>,
    val engagements: List<SocialEngagement>,
    val comments: List<SocialCommentItem>,
    val dryRuns: List<SocialPublishDryRunResult>,
    val calendarDay: SocialCalendarProjection,
    val calendarWeek: SocialCalendarProjection,
    val calendarMonth: SocialCalendarProjection,
    val analytics: SocialAnalyticsOverview,
    val auditTrail: List<SocialAuditEvent>,
    val externalGatePack: LinkedInExternalGatePack,
    val metaExternalGatePack: MetaExternalGatePack? = null,
    val oauthRedirectValidation: SocialOAuthCallbackValidation = SocialOAuthCallbackValidation(),
    val oauthCallbackValidations: List<SocialOAuthCallbackValidation> = emptyList(),
    val updatedAt: String,
)
