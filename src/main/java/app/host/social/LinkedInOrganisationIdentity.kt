package app.host.social

import kotlinx.serialization.Serializable

/** The organisation page a connector publishes as; active once the provider scopes are ready. */
@Serializable
data class LinkedInOrganisationIdentity(
    val organizationUrn: String,
    val organizationName: String,
    val companyPageUrl: String,
    val active: Boolean,
)
