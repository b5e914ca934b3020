/*
 * Holds one social provider's connection settings as a serializable record: reference strings
 * naming where the client ID, secret and tokens are stored, the OAuth redirect, the organization
 * and optional member actor, granted versus required scopes, token expiry times, and the readiness
 * and capability states. Defaults describe a LinkedIn connection with no scopes granted and every
 * capability not authorised.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * When decoded, omitted properties take their defaults, but provider and lastVerifiedAt have none
 * and must be present. Defaults do not follow provider, so a non-LinkedIn entry still gets the
 * LinkedIn references and scopes unless they are set. Timestamps are plain strings with no format
 * checked here.
 */
@Serializable
data class SocialProviderConfiguration(
    val provider: SocialProviderType,
    val clientIdConfigRef: String = "env:LINKEDIN_CLIENT_ID",
    val clientSecretVaultRef: String = "keychain:colter-linkedin-client-secret",
    val accessTokenVaultRef: String = "keychain:colter-linkedin-access-token",
    val refreshTokenVaultRef: String = "keychain:colter-linkedin-refresh-token",
    val redirectUri: String = "https://portal-host.example/api/portal/assistant/social/linkedin/oauth/callback",
    val organizationUrn: String = "urn:li:organization:ORGANIZATION_ID",
    val memberActorUrn: String? = null,
    val grantedScopes: List<String> = emptyList(),
    val requiredPublishingScopes: List<String> = listOf("w_organization_social"),
    val requiredReadingScopes: List<String> = listOf("r_organization_social"),
    val requiredAdminScopes: List<String> = listOf("rw_organization_admin"),
    val tokenExpiresAt: String? = null,
    val refreshTokenExpiresAt: String? = null,
    val scopeReadiness: LinkedInScopeReadiness = LinkedInScopeReadiness.NO_SCOPES,
    val connectionHealth: String = "AWAITING_API_APPROVAL",
    val publishingCapabilityState: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val analyticsCapabilityState: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val commentWriteCapabilityState: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val customerStatusMessage: String = "LinkedIn publishing access awaiting API approval.",
    val lastVerifiedAt: String,
)
