/*
 * Declares the operations a social-network provider must supply, scoped by tenant and, for account
 * or deletion actions, by actor: linking and unlinking, connection status, organisation identity,
 * building and publishing posts, reading status, content and metrics, deletion, credential refresh
 * and an external gate pack. The later operations take a SocialProviderConfiguration, the type
 * that connect, disconnect and connectionStatus return.
 */
package app.host.social

/** Provider boundary for publishing to a social network. */
interface SocialPublishingConnector {
    /**
     * Identifies which SocialProviderType this implementation serves.
     */
    val provider: SocialProviderType
    fun connect(
        tenantId: String,
        actorId: String,
        request: LinkedInConnectRequest,
    ): SocialProviderConfiguration
    fun disconnect(tenantId: String, actorId: String): SocialProviderConfiguration
    /**
     * existing defaults to null, so status can be requested without a configuration in hand.
     */
    fun connectionStatus(tenantId: String, existing: SocialProviderConfiguration? = null): SocialProviderConfiguration
    fun organisationIdentity(
        tenantId: String,
        config: SocialProviderConfiguration,
    ): LinkedInOrganisationIdentity
    fun buildRestPostPayload(
        post: SocialPost,
        organizationUrn: String,
        assets: List<SocialAsset>,
    ): String
    fun publishPost(
        tenantId: String,
        post: SocialPost,
        config: SocialProviderConfiguration,
        assets: List<SocialAsset>,
        idempotencyKey: String,
        founderAuthorised: Boolean,
    ): LinkedInPublishOutcome
    fun publicationStatus(
        tenantId: String,
        externalPostUrn: String,
        config: SocialProviderConfiguration,
    ): LinkedInPublicationStatusOutcome
    fun retrievePost(
        tenantId: String,
        externalPostUrn: String,
        config: SocialProviderConfiguration,
    ): LinkedInRetrievedPostOutcome
    /**
     * externalPostUrn is nullable here, unlike in the other post calls, so metrics can be
     * requested with only postId.
     */
    fun retrieveEngagementAndMetrics(
        tenantId: String,
        postId: String,
        externalPostUrn: String?,
        config: SocialProviderConfiguration,
    ): LinkedInMetricsOutcome
    fun deleteOrCancelPost(
        tenantId: String,
        externalPostUrn: String,
        actorId: String,
        config: SocialProviderConfiguration,
    ): LinkedInDeleteOutcome
    fun refreshCredentials(
        tenantId: String,
        actorId: String,
        config: SocialProviderConfiguration,
    ): LinkedInCredentialRefreshOutcome
    fun buildExternalGatePack(
        config: SocialProviderConfiguration,
    ): LinkedInExternalGatePack
}
