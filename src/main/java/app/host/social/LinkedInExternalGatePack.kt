package app.host.social

import kotlinx.serialization.Serializable

/**
 * Readiness snapshot for LinkedIn OAuth and publishing on the host.
 */
@Serializable
data class LinkedInExternalGatePack(
    val linkedInClientIdPresent: Boolean,
    val linkedInClientSecretPresent: Boolean,
    val linkedInAccessTokenPresent: Boolean,
    val linkedInAppProductsEnabled: String,
    val linkedInScopesAvailable: List<String>,
    val linkedInScopeReadiness: LinkedInScopeReadiness,
    val linkedInOAuthFlowReady: Boolean,
    val linkedInOrgAccessReady: Boolean,
    val liveLinkedInPublishReady: Boolean,
    val organizationUrn: String,
    val verifiedRedirectUri: String =
        "https://portal-host.example/api/portal/owner/social/linkedin/oauth/callback",
    val exactPortalStepsForFounder: List<String>,
    val successSignal: String,
    val evaluatedAt: String,
)
