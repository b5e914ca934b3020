package app.host.social

import kotlinx.serialization.Serializable

/**
 * Grouped Meta provider configuration view. Holds configuration and vault references plus readiness states,
 * never the resolved secret values themselves.
 */
@Serializable
data class MetaProviderConfiguration(
    val appIdConfigRef: String = "env:META_APP_ID",
    val appSecretVaultRef: String = "keychain:colter-meta-app-secret",
    val accessTokenVaultRef: String = "keychain:colter-meta-access-token",
    val redirectUri: String = "https://host.brightline.example/api/portal/alex/social/meta/oauth/callback",
    val graphApiVersion: String = "v21.0",
    val facebookPageId: String = "brightline-facebook-page-unconfigured",
    val facebookPageName: String = "BRIGHTLINE",
    val facebookPageUrl: String = "https://www.facebook.com/brightlinehq",
    val instagramAccountId: String = "brightline-instagram-business-unconfigured",
    val instagramHandle: String = "@brightlinehq",
    val instagramProfileUrl: String = "https://www.instagram.com/brightlinehq/",
    val grantedPermissions: List<String> = emptyList(),
    val requiredFacebookPermissions: List<String> = listOf("pages_manage_posts", "pages_read_engagement"),
    val requiredInstagramPermissions: List<String> = listOf(
        "instagram_basic",
        "instagram_content_publish",
        "pages_read_engagement"
    ),
    val requiredAnalyticsPermissions: List<String> = listOf("pages_read_engagement", "instagram_manage_insights"),
    val requiredCommentPermissions: List<String> = listOf("pages_manage_engagement", "instagram_manage_comments"),
    val tokenExpiresAt: String? = null,
    val pageAdminVerified: Boolean = false,
    val instagramAccountLinked: Boolean = false,
    val facebookReadiness: MetaScopeReadiness = MetaScopeReadiness.NO_CREDENTIALS,
    val instagramReadiness: MetaScopeReadiness = MetaScopeReadiness.NO_CREDENTIALS,
    val connectionHealth: String = "AWAITING_META_APP_CONFIGURATION",
    val facebookPublishingCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val instagramPublishingCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val facebookAnalyticsCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val instagramAnalyticsCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val facebookCommentCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val instagramCommentCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val customerStatusMessage: String =
        "Meta Graph API (Facebook Page & Instagram Business) awaiting external app configuration.",
    val lastVerifiedAt: String,
)
