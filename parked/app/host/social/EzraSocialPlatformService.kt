package app.host.social

import app.host.commercial.EzraContentQualityAuditResult
import app.host.commercial.JdkLinkedInTransport
import app.host.commercial.LinkedInTransport
import app.host.persistence.Database
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.serialization.json.Json

/**
 * Builds the social state for one tenant. The Meta transport falls back to the LinkedIn transport
 * unless one is passed in. The environment and clock are injectable so tests can control them.
 */
class EzraSocialPlatformService(
    private val database: Database,
    private val baseContentAuditor: (
        businessName: String,
        brandVoice: String,
        audience: String,
        copy: String
    ) -> EzraContentQualityAuditResult,
    private val linkedInTransport: LinkedInTransport = JdkLinkedInTransport(),
    private val metaTransport: LinkedInTransport = linkedInTransport,
    private val envProvider: (String) -> String = { key -> System.getenv(key).orEmpty() },
    private val clock: () -> Instant = { Instant.now() }
) {
    // ignoreUnknownKeys lets stored JSON with extra fields still decode. With explicitNulls off,
    // null fields are left out of the encoded output.
    private val json: Json = Json {
        prettyPrint = false
        encodeDefaults = true
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private val connector: SocialPublishingConnector = OfficialLinkedInPublishingConnector(
        transport = linkedInTransport,
        envProvider = envProvider,
        clock = clock
    )

    private val facebookConnector: MetaSocialPublishingConnector = MetaSocialPublishingConnector(
        providerType = SocialProviderType.FACEBOOK,
        transport = metaTransport,
        envProvider = envProvider,
        clock = clock
    )

    private val instagramConnector: MetaSocialPublishingConnector = MetaSocialPublishingConnector(
        providerType = SocialProviderType.INSTAGRAM,
        transport = metaTransport,
        envProvider = envProvider,
        clock = clock
    )

    private val qualityGate = SocialQualityGate(baseContentAuditor = baseContentAuditor, clock = clock)

    fun getConnector(): SocialPublishingConnector = connector
    fun getFacebookConnector(): MetaSocialPublishingConnector = facebookConnector
    fun getInstagramConnector(): MetaSocialPublishingConnector = instagramConnector
    fun getQualityGate(): SocialQualityGate = qualityGate

    fun loadSocialPlatformState(
        tenantId: String,
        referenceDate: LocalDate = LocalDate.ofInstant(clock(), ZoneOffset.UTC)
    ): EzraSocialPlatformState {
        val validTenantId = requireValidTenant(tenantId)
        val initialStored = loadAggregate(validTenantId) ?: seedDefaultAggregate(validTenantId)

        // Connection status is recomputed on each load from the stored config, so the returned
        // state reflects the current environment and transport.
        val runtimeProviderConfig = connector.connectionStatus(validTenantId, initialStored.providerConfig)
        // Only the Facebook connector computes the Meta status. Instagram shares the same stored
        // metaProviderConfig and transport.
        val runtimeMetaProviderConfig = facebookConnector.metaConnectionStatus(validTenantId, initialStored.metaProviderConfig)

        // Ensure multi-channel channels exist
        val allChannels = ensureMultiChannelList(
            tenantId = validTenantId,
            existingChannels = initialStored.channels,
            founderControls = initialStored.founderControls,
            updatedAt = initialStored.updatedAt
        )

        // Ensure multi-channel accounts exist for existing tenants/projects
        val allAccounts = ensureMultiChannelAccounts(
            tenantId = validTenantId,
            channels = allChannels,
            linkedInConfig = runtimeProviderConfig,
            metaConfig = runtimeMetaProviderConfig,
            updatedAt = initialStored.updatedAt
        )

        // Read EZRA_SOCIAL_PUBLISH_MODE to override the publish mode of the founder controls
        val envPublishMode = envProvider("EZRA_SOCIAL_PUBLISH_MODE")
            ?.trim()
            ?.uppercase(Locale.ROOT)
            ?.let { mode -> runCatching { SocialPublishMode.valueOf(mode) }.getOrNull() }

        // Apply env mode only if founder controls are still the system defaults
        val effectiveControls = if (envPublishMode != null && initialStored.founderControls.updatedBy == "system-default") {
            // An env override applies only while the controls still carry the "system-default"
            // marker. Once anyone saves their own controls, the env variable is ignored. An unset
            // or unknown mode fails valueOf and is dropped as null.
            initialStored.founderControls.copy(publishMode = envPublishMode)
        } else {
            initialStored.founderControls
        }

        // Ensure posts have multi-channel variants for all channels
        val migratedPosts = initialStored.posts.map { post ->
            ensurePostHasMultichannelVariants(
                tenantId = validTenantId,
                post = post,
                channels = allChannels,
                accounts = allAccounts,
                assets = initialStored.assets
            )
        }

        val effectiveStored = initialStored.copy(
            channels = allChannels,
            accounts = allAccounts,
            providerConfig = runtimeProviderConfig,
            metaProviderConfig = runtimeMetaProviderConfig,
            founderControls = effectiveControls,
            posts = migratedPosts
        )

        // Persist only when no aggregate has been stored for the tenant yet
        if (loadAggregate(validTenantId) == null) {
            // Migrated channels, accounts, posts and the env publish mode are saved only on a
            // tenant's first load. After that they are rebuilt on every read and never written
            // back, so stored data can differ from what callers see.
            saveAggregate(validTenantId, effectiveStored)
        }

        // The reference date affects only the returned view. It is never stored.
        return toPlatformState(effectiveStored, referenceDate)
    }

    companion object {
        private const val SOCIAL_PLATFORM_INSTANCE_ID = "ezra-social-execution-platform"
        private const val SOCIAL_DECISION_PREFIX = "ezra-soc-exec"
    }
}
