/*
 * Holds a serializable snapshot of a LinkedIn company-page posting integration: fixed provider
 * settings, whether OAuth and an access token are configured, whether live publishing is on, and
 * an ordered list of setup steps to resume.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only statusDetail and lastVerifiedAt lack defaults, so callers must supply those two. By default
 * the flags are false, publishing is off, and oauthAuthorizeUrl is null.
 */
@Serializable
data class EzraLinkedInIntegrationState(
    val provider: String = "LINKEDIN_COMPANY_PAGE_API",
    val companyPageName: String = "ACME WIDGETS CO",
    val companyPageUrl: String = "https://www.linkedin.com/company/acme-widgets/",
    val organizationUrn: String = "urn:li:organization:000000000",
    val apiEndpoint: String = "https://api.linkedin.com/rest/posts",
    val oauthConfigured: Boolean = false,
    val accessTokenConfigured: Boolean = false,
    val livePublishEnabled: Boolean = false,
    val connectionStatus: String = "AWAITING_LINKEDIN_OAUTH_CREDENTIALS",
    val externalProviderGate: String = "WAITING_PROVIDER_APPROVAL",
    val resumeSequence: List<String> = listOf(
        "AUTHENTICATE",
        "VERIFY_COLTER_COMPANY_PAGE_AUTHORITY",
        "FOUNDER_APPROVE_FIRST_POST",
        "LIVE_PUBLISH",
        "PROVIDER_READBACK",
        "PERSIST_PUBLICATION_MEMORY",
        "VERIFY_ANALYTICS_PATH",
        "PRODUCTION_READY",
    ),
    val oauthAuthorizeUrl: String? = null,
    val statusDetail: String,
    val lastVerifiedAt: String,
)
