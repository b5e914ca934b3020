package app.host.social

/**
 * Meta accounts fall back to now when the configuration has no lastVerifiedAt; the LinkedIn
 * account takes lastVerifiedAt as given.
 */
object EzraSocialPlatformService {

    // Builds the LinkedIn, Facebook and Instagram social accounts for a tenant from the
    // channels and the provider configurations. Meta readiness is mapped onto the
    // LinkedIn readiness scale.
    private fun ensureMultiChannelAccounts(
        tenantId: String,
        channels: List<SocialChannel>,
        linkedInProviderConfig: SocialProviderConfiguration,
        metaProviderConfig: MetaProviderConfiguration,
        now: String
    ): List<SocialAccount> {
        // When several channels share a provider, only the first in list order is used; when none
        // exists, a synthetic channel id "sch-<provider>-<tenantId>" is used, so the result always
        // holds exactly three accounts, even with an empty channel list.
        val linkedInChannel = channels.firstOrNull { it.provider == SocialProviderType.LINKEDIN }
        val facebookChannel = channels.firstOrNull { it.provider == SocialProviderType.FACEBOOK }
        val instagramChannel = channels.firstOrNull { it.provider == SocialProviderType.INSTAGRAM }
        // Account ids are fixed per tenant and provider, so repeated calls for one tenant yield
        // the same ids, e.g. tenant "t1" gives "sacc-linkedin-t1".
        val accountId = "sacc-linkedin-$tenantId"
        // For LinkedIn, pageAdminVerified is derived from readiness (true only when READY),
        // whereas the Meta accounts copy pageAdminVerified straight from the Meta configuration.
        val linkedInReadiness = linkedInProviderConfig.scopeReadiness
        val facebookAccountId = "sacc-facebook-$tenantId"
        val instagramAccountId = "sacc-instagram-$tenantId"
        // The list order is always LinkedIn, Facebook, Instagram.
        return listOf(
            SocialAccount(
                id = accountId,
                tenantId = tenantId,
                channelId = linkedInChannel?.channelId ?: "sch-linkedin-$tenantId",
                provider = SocialProviderType.LINKEDIN,
                providerAccountId = linkedInProviderConfig.organizationUrn,
                displayName = "EXAMPLE BRAND",
                handle = "https://www.linkedin.com/company/examplebrand/",
                connectionHealth = linkedInProviderConfig.connectionHealth,
                linkedInScopeReadiness = linkedInReadiness,
                grantedScopes = linkedInProviderConfig.grantedScopes,
                pageAdminVerified = linkedInReadiness == LinkedInScopeReadiness.READY,
                publishingCapabilityState = linkedInProviderConfig.publishingCapabilityState,
                analyticsCapabilityState = linkedInProviderConfig.analyticsCapabilityState,
                capabilityState = linkedInProviderConfig.customerStatusMessage,
                updatedAt = linkedInProviderConfig.lastVerifiedAt
            ),
            SocialAccount(
                id = facebookAccountId,
                tenantId = tenantId,
                channelId = facebookChannel?.channelId ?: "sch-facebook-$tenantId",
                provider = SocialProviderType.FACEBOOK,
                providerAccountId = metaProviderConfig.facebookPageId,
                displayName = metaProviderConfig.facebookPageName,
                handle = "https://www.facebook.com/examplebrand",
                authGrantId = metaProviderConfig.facebookPageId,
                connectionHealth = metaProviderConfig.connectionHealth,
                linkedInScopeReadiness = when (metaProviderConfig.facebookReadiness) {
                    MetaScopeReadiness.READY -> LinkedInScopeReadiness.READY
                    MetaScopeReadiness.NOT_AUTHENTICATED -> LinkedInScopeReadiness.NOT_AUTHENTICATED
                    MetaScopeReadiness.TOKEN_EXPIRED -> LinkedInScopeReadiness.TOKEN_EXPIRED
                    // Only these four Meta states have a LinkedIn counterpart; every other Meta
                    // state falls to NO_SCOPES, so a new Meta state added later is silently
                    // reported as NO_SCOPES here unless a branch is added.
                    MetaScopeReadiness.PAGE_ADMIN_REQUIRED -> LinkedInScopeReadiness.ORG_ADMIN_REQUIRED
                    else -> LinkedInScopeReadiness.NO_SCOPES
                },
                metaScopeReadiness = metaProviderConfig.facebookReadiness,
                grantedScopes = metaProviderConfig.grantedPermissions,
                pageAdminVerified = metaProviderConfig.pageAdminVerified,
                instagramAccountLinked = metaProviderConfig.instagramAccountLinked,
                publishingCapabilityState = metaProviderConfig.facebookPublishingCapability,
                analyticsCapabilityState = metaProviderConfig.facebookAnalyticsCapability,
                capabilityState = metaProviderConfig.customerStatusMessage,
                updatedAt = metaProviderConfig.lastVerifiedAt ?: now
            ),
            SocialAccount(
                id = instagramAccountId,
                tenantId = tenantId,
                channelId = instagramChannel?.channelId ?: "sch-instagram-$tenantId",
                provider = SocialProviderType.INSTAGRAM,
                providerAccountId = metaProviderConfig.instagramAccountId,
                displayName = metaProviderConfig.instagramHandle,
                handle = "https://www.instagram.com/examplebrand",
                authGrantId = metaProviderConfig.instagramAccountId,
                connectionHealth = metaProviderConfig.connectionHealth,
                linkedInScopeReadiness = when (metaProviderConfig.instagramReadiness) {
                    // Instagram uses the same mapping as Facebook plus the extra
                    // INSTAGRAM_ACCOUNT_NOT_LINKED case.
                    MetaScopeReadiness.READY -> LinkedInScopeReadiness.READY
                    MetaScopeReadiness.NOT_AUTHENTICATED -> LinkedInScopeReadiness.NOT_AUTHENTICATED
                    MetaScopeReadiness.TOKEN_EXPIRED -> LinkedInScopeReadiness.TOKEN_EXPIRED
                    // Both a missing page-admin grant and an unlinked Instagram account map to
                    // ORG_ADMIN_REQUIRED, so the LinkedIn-scale value cannot tell them apart; read
                    // metaScopeReadiness for the exact cause.
                    MetaScopeReadiness.PAGE_ADMIN_REQUIRED,
                    MetaScopeReadiness.INSTAGRAM_ACCOUNT_NOT_LINKED -> LinkedInScopeReadiness.ORG_ADMIN_REQUIRED
                    else -> LinkedInScopeReadiness.NO_SCOPES
                },
                metaScopeReadiness = metaProviderConfig.instagramReadiness,
                grantedScopes = metaProviderConfig.grantedPermissions,
                pageAdminVerified = metaProviderConfig.pageAdminVerified,
                instagramAccountLinked = metaProviderConfig.instagramAccountLinked,
                publishingCapabilityState = metaProviderConfig.instagramPublishingCapability,
                analyticsCapabilityState = metaProviderConfig.instagramAnalyticsCapability,
                capabilityState = metaProviderConfig.customerStatusMessage,
                updatedAt = metaProviderConfig.lastVerifiedAt ?: now
            )
        )
    }
}
