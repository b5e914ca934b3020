/*
 * Holds the stored record of one connected social account: its tenant, channel, provider and
 * organization, with verification, permission and capability state, and LinkedIn and Meta scope
 * readiness kept in separate fields.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless every property without a default is present, such as connectionState and
 * lastVerifiedAt; defaulted properties may be absent and then take the values shown, so a payload
 * lacking the Meta or Instagram fields still decodes.
 */
@Serializable
data class SocialAccount(
    val accountId: String,
    val tenantId: String,
    val channelId: String,
    val provider: SocialProviderType,
    val organizationUrn: String,
    val organizationName: String,
    val companyPageUrl: String,
    val externalAccountId: String? = null,
    val memberActorUrn: String? = null,
    val connectionState: String,
    val scopeReadiness: LinkedInScopeReadiness = LinkedInScopeReadiness.NO_SCOPES,
    val metaScopeReadiness: MetaScopeReadiness? = null,
    val grantedPermissions: List<String> = emptyList(),
    val pageAdminVerified: Boolean = false,
    val instagramAccountLinked: Boolean = false,
    val linkedInstagramAccountId: String? = null,
    val publishingCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val analyticsCapability: SocialMetricCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
    val customerStatusMessage: String,
    val lastVerifiedAt: String
)
