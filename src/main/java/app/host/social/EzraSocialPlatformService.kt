/*
 * Runs a per-tenant social publishing workflow for LinkedIn, Facebook and Instagram: campaigns,
 * content plans, brand assets, master posts with one variant per channel, quality review,
 * approval, scheduling, dry runs, live publication, comment replies and metrics. Nearly every
 * public operation follows one path: trim and check the tenant id, load or seed a single
 * StoredSocialPlatformAggregate, build a changed copy, write an audit event, save the whole
 * aggregate as one JSON row, and return the view from toPlatformState. Provider work goes through
 * three connectors and content checks through SocialQualityGate. Publish paths save an in-flight
 * marker before the provider call, then reload the aggregate and swap in the result.
 */
package app.host.social

import app.host.commercial.EzraContentQualityAuditResult
import app.host.commercial.JdkLinkedInTransport
import app.host.commercial.LinkedInTransport
import app.host.persistence.Database
import app.host.persistence.ModuleRepository
import app.host.persistence.OAuthAttemptRepository
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/**
 * Keeps no tenant data between calls; each operation reads and writes through database.
 * baseContentAuditor is handed to SocialQualityGate, which scores copy. metaTransport defaults to
 * the LinkedIn transport and is shared by both Meta connectors. envProvider maps a variable name
 * to its value; the default turns a missing environment variable into an empty string, so every
 * flag read through it is off unless set. clock drives every timestamp, retry time, due test and
 * default calendar date, so a fixed clock makes results repeatable apart from the random
 * UUID-based ids.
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
    // Serializer for the stored aggregate and for audit payloads. encodeDefaults writes properties
    // even when they equal their defaults, so a stored row is complete. ignoreUnknownKeys skips
    // JSON fields the model classes do not declare instead of failing the decode. explicitNulls =
    // false leaves null properties out of the output and lets an absent nullable field decode as
    // null.
    private val json: Json = Json {
        prettyPrint = false
        encodeDefaults = true
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    // LinkedIn connector: connection status, connect and disconnect, REST payloads, live
    // publishing, metrics and the external gate pack. All LinkedIn work in this class goes through
    // this one instance.
    private val connector: SocialPublishingConnector = OfficialLinkedInPublishingConnector(
        transport = linkedInTransport,
        envProvider = envProvider,
        clock = clock
    )

    // Facebook connector. Besides Facebook-only work it also serves the Meta-wide calls for both
    // Meta channels: connection status, connect and disconnect, channel requirement validation and
    // the Meta gate pack. Instagram-specific calls use instagramConnector instead.
    private val facebookConnector: MetaSocialPublishingConnector = MetaSocialPublishingConnector(
        provider = SocialProviderType.FACEBOOK,
        transport = metaTransport,
        envProvider = envProvider,
        clock = clock
    )

    // Instagram connector, used only where a call is tied to Instagram: graph payloads, live
    // publishing, comment replies and metrics. Its Meta status always comes from
    // facebookConnector.
    private val instagramConnector: MetaSocialPublishingConnector = MetaSocialPublishingConnector(
        provider = SocialProviderType.INSTAGRAM,
        transport = metaTransport,
        envProvider = envProvider,
        clock = clock
    )

    // One gate instance serves post, variant, reply and asset checks; it wraps baseContentAuditor
    // and uses the same clock, so evaluation timestamps line up with the rest of the aggregate.
    private val qualityGate = SocialQualityGate(baseAuditor = baseContentAuditor, clock = clock)

    // These accessors hand out the instances this service itself uses, so callers that work with a
    // connector or the gate see the same transports and clock.
    fun getConnector(): SocialPublishingConnector = connector
    fun getFacebookConnector(): MetaSocialPublishingConnector = facebookConnector
    fun getInstagramConnector(): MetaSocialPublishingConnector = instagramConnector
    fun getQualityGate(): SocialQualityGate = qualityGate

    // Returns the tenant's state for display, seeding defaults when nothing is stored. Unlike
    // getOrSeedAggregate it saves only on first load: on later loads the refreshed connection
    // status, channels, accounts, environment publish mode and variant migration show up in the
    // returned view but reach storage only when some other operation saves. referenceDate only
    // positions the day, week and month calendars.
    fun loadSocialPlatformState(
        tenantId: String,
        referenceDate: LocalDate = LocalDate.ofInstant(clock(), ZoneOffset.UTC)
    ): EzraSocialPlatformState {
        // Trims the id and rejects a blank one before any database lookup.
        val validTenantId = requireValidTenant(tenantId)
        // A missing aggregate is seeded in memory here; whether it gets saved is decided further
        // down.
        val initialStored = loadAggregate(validTenantId) ?: seedDefaultAggregate(validTenantId)

        // Connection status is rebuilt from the stored configuration on every load, so the view
        // reflects expired tokens or changed scopes without any save.
        val runtimeProviderConfig = connector.connectionStatus(validTenantId, initialStored.providerConfig)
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
            linkedInProviderConfig = runtimeProviderConfig,
            metaProviderConfig = runtimeMetaProviderConfig,
            now = initialStored.updatedAt
        )

        // Read EZRA_SOCIAL_PUBLISH_MODE to override the publish mode of the founder controls
        val envPublishMode = envProvider("EZRA_SOCIAL_PUBLISH_MODE")
            ?.trim()
            ?.uppercase(Locale.ROOT)
            ?.let { mode -> runCatching { SocialPublishMode.valueOf(mode) }.getOrNull() }

        // Apply env mode only if founder controls are still the system defaults
        val effectiveControls = if (envPublishMode != null && initialStored.founderControls.updatedBy == "system-default") {
            // Example: with EZRA_SOCIAL_PUBLISH_MODE set to ' draft_only ', trimming and
            // upper-casing give DRAFT_ONLY. An unknown value makes valueOf throw, runCatching
            // turns that into null, and the stored mode stays in force.
            initialStored.founderControls.copy(publishMode = envPublishMode)
        } else {
            // Once updateFounderControls has saved the controls, updatedBy holds that actor id
            // instead of 'system-default', so from then on the environment value is ignored and
            // the founder's choice wins.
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

        // Replaces only the derived parts with the refreshed values; campaigns, plans, assets,
        // comments, engagements, dry runs and the audit trail pass through unchanged.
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
            // Only a first load writes, saving the seed together with any environment publish
            // mode. loadAggregate is queried again rather than reusing initialStored, because
            // initialStored is non-null whether it came from storage or from the seed.
            saveAggregate(validTenantId, effectiveStored)
        }

        // The view is built from the in-memory copy, so the caller sees migrated posts and
        // refreshed status whether or not a save happened.
        return toPlatformState(effectiveStored, referenceDate)
    }

    companion object {
        const val AUD_PLATFORM_V2 = "aud://social-media-operator-platform-v2"
        const val AUD_CONNECTOR = "aud://social-platform-connector-v1"
        const val AUD_SCHEDULER = "aud://social-scheduler-v1"
        const val AUD_QUALITY_GPT = "aud://social-quality-gpt-v1"
        const val AUD_IMAGE = "aud://social-image-pipeline-v1"
        const val AUD_RSS = "aud://social-rss-worker-v1"
        const val AUD_APPROVAL = "aud://social-approval-publication-v1"
        /**
         * All seven audience constants declared above, in declaration order.
         */
        val DEFAULT_AUDIENCES: List<String> = listOf(
            AUD_PLATFORM_V2,
            AUD_CONNECTOR,
            AUD_SCHEDULER,
            AUD_QUALITY_GPT,
            AUD_IMAGE,
            AUD_RSS,
            AUD_APPROVAL
        )

        private val CLIENT_MUTATION_KEYS: Set<String> = setOf(
            "channelIds",
            "assetIds",
            "approved",
            "approvalStatus",
            "approvals",
            "channels",
            "accessToken",
            "refreshToken",
            "mediaAssets",
            "order",
            "sequence",
            "participantIds",
            "decisionDescriptors",
            "disputeResolutionRequired",
        )

    /**
     * Each tenant's aggregate lives in one commercial_decision row whose decision_id is this
     * prefix plus the tenant id, e.g. 'ezra-soc-exec-t1' for tenant 't1'. saveAggregate updates by
     * that id, so a tenant never gets a second aggregate row from this service.
     */
    private const val DECISION_ID_PREFIX = "ezra-soc-exec-"
    /**
     * Written as executive_instance_id on every aggregate row; loadAggregate filters on it to pick
     * this service's rows out of the shared commercial_decision table.
     */
    private const val EXECUTIVE_ID = "ezra-social-execution-platform"
    }

    // Applies a partial founder-controls request. Null fields keep the stored value, numeric
    // limits are clamped, autonomy flags are recomputed from provider readiness and the
    // environment, and each channel's enabled flag is derived again from the merged controls. The
    // audit row is written by buildAuditEvent before the aggregate is saved.
    fun updateFounderControls(tenantId: String, actorId: String, request: SocialUpdateFounderControlsRequest): EzraSocialPlatformState {
        val cleanTenantId = requireValidTenant(tenantId)
        val aggregate = getOrSeedAggregate(cleanTenantId)
        // One timestamp for the whole update, so controls, channels and the aggregate share the
        // same updatedAt.
        val nowIso = clock().toString()

        val currentFrequency = aggregate.founderControls.frequencyPolicy
        // Each field is merged first and clamped after: a request of maxPostsPerDay=50 stores 20,
        // minimumSpacingMinutes=5 stores 15, and a quiet hour of 30 stores 23. Quiet hours are
        // hour-of-day values 0..23 in UTC.
        val updatedFrequency = SocialFrequencyPolicy(
            maxPostsPerDay = (request.maxPostsPerDay ?: currentFrequency.maxPostsPerDay).coerceIn(1, 20),
            minimumSpacingMinutes = (request.minimumSpacingMinutes ?: currentFrequency.minimumSpacingMinutes).coerceIn(15, 1440),
            quietHoursStartUtc = (request.quietHoursStartUtc ?: currentFrequency.quietHoursStartUtc).coerceIn(0, 23),
            quietHoursEndUtc = (request.quietHoursEndUtc ?: currentFrequency.quietHoursEndUtc).coerceIn(0, 23)
        )

        // Live autonomous social authority is strictly gated behind the founder request,
        // provider readiness and the environment flag. The global
        // EZRA_LIVE_AUTONOMOUS_SOCIAL_AUTHORITY flag is a hard safety boundary:
        // autonomous publishing is fail-closed unless the env flag is explicitly "true".
        val metaConfig = aggregate.metaProviderConfig
            ?: facebookConnector.metaConnectionStatus(cleanTenantId, null)
        // A stored Meta configuration may be absent, in which case a fresh status from the
        // Facebook connector stands in. Readiness of any single provider is enough for the global
        // autonomy flag.
        val anyProviderReady = aggregate.providerConfig.scopeReadiness == LinkedInScopeReadiness.READY ||
            metaConfig.facebookReadiness == MetaScopeReadiness.READY ||
            metaConfig.instagramReadiness == MetaScopeReadiness.READY
        // The stored value is never carried over, so a request that leaves
        // liveAutonomousSocialPublishingEnabled null turns autonomy off. The environment test
        // trims and lower-cases, so ' True ' counts while '1' or 'yes' does not.
        val safeLiveAutonomousSocialAuthorityEnabled = request.liveAutonomousSocialPublishingEnabled == true &&
            anyProviderReady &&
            envProvider("EZRA_LIVE_AUTONOMOUS_SOCIAL_AUTHORITY")
                ?.trim()?.lowercase(Locale.ROOT) == "true"

        // Merge globalPause/schedulePaused: each falls back to the other when absent
        val effectiveGlobalPause = request.globalPause ?: request.schedulePaused ?: aggregate.founderControls.globalPause
        // Example: a request with only schedulePaused=true sets both pause flags to true;
        // globalPause=false with schedulePaused=true keeps them apart. With neither given, both
        // keep their stored values.
        val effectiveSchedulePaused = request.schedulePaused ?: request.globalPause ?: aggregate.founderControls.schedulePaused

        // Merge per-channel controls: requested perChannelControls override the stored ones
        val updatedPerChannelControls = aggregate.founderControls.perChannelControls.toMutableMap()
        // Each requested control replaces the stored one wholesale, with its provider field forced
        // to the map key and autoPublishAuthority recomputed. Per-channel autonomy needs that
        // provider's own readiness, not any provider's, plus the same environment flag.
        request.perChannelControls?.forEach { (provider, control) ->
            val providerReady = when (provider) {
                SocialProviderType.LINKEDIN -> aggregate.providerConfig.scopeReadiness == LinkedInScopeReadiness.READY
                SocialProviderType.FACEBOOK -> metaConfig.facebookReadiness == MetaScopeReadiness.READY
                SocialProviderType.INSTAGRAM -> metaConfig.instagramReadiness == MetaScopeReadiness.READY
                else -> false
            }
            // Same paranoid safety: env must be explicitly "true" for autonomous authority
            val controlAutoPublishEnabled = control.autoPublishAuthority && providerReady &&
                envProvider("EZRA_LIVE_AUTONOMOUS_SOCIAL_AUTHORITY")
                    ?.trim()?.lowercase(Locale.ROOT) == "true"
            updatedPerChannelControls[provider] = control.copy(
                provider = provider,
                autoPublishAuthority = controlAutoPublishEnabled
            )
        }

        // Global channelEnabled is applied to every per-channel control only when
        // perChannelControls is NOT provided, so explicit per-channel controls
        // always win over the global flag.
        if (request.channelEnabled != null && request.perChannelControls == null) {
            // Iterates over a copy of the keys so that replacing map values cannot disturb the
            // loop; only providers that already have a control are touched, and none are added.
            updatedPerChannelControls.keys.toList().forEach { provider ->
                val existing = updatedPerChannelControls.getValue(provider)
                updatedPerChannelControls[provider] = existing.copy(
                    enabled = request.channelEnabled
                )
            }
        }

        // publishMode merge: apply to all existing per-channel controls
        // when explicit per-channel controls were not provided.
        if (request.publishMode != null && request.perChannelControls == null) {
            // Mirrors the channelEnabled broadcast: the top-level publishMode is pushed into every
            // existing per-channel control, because the publish and schedule paths read a
            // channel's own mode before the global one.
            updatedPerChannelControls.keys.toList().forEach { provider ->
                val existing = updatedPerChannelControls.getValue(provider)
                updatedPerChannelControls[provider] = existing.copy(
                    publishMode = request.publishMode
                )
            }
        }

        // Blank themes are dropped; a request holding only blank strings, or an empty list, leaves
        // the stored themes in place. updatedBy becomes the actor id, which stops
        // loadSocialPlatformState applying the environment publish mode.
        val updatedFounderControls = aggregate.founderControls.copy(
            publishMode = request.publishMode ?: aggregate.founderControls.publishMode,
            channelEnabled = request.channelEnabled ?: aggregate.founderControls.channelEnabled,
            schedulePaused = effectiveSchedulePaused,
            globalPause = effectiveGlobalPause,
            pausedCampaignIds = request.pausedCampaignIds ?: aggregate.founderControls.pausedCampaignIds,
            frequencyPolicy = updatedFrequency,
            liveAutonomousSocialPublishingEnabled = safeLiveAutonomousSocialAuthorityEnabled,
            perChannelControls = updatedPerChannelControls,
            activeContentThemes = request.activeContentThemes?.filter { it.isNotBlank() }
                ?.ifEmpty { aggregate.founderControls.activeContentThemes }
                ?: aggregate.founderControls.activeContentThemes,
            updatedBy = actorId,
            updatedAt = nowIso
        )

        // Apply control update down to individual channels (enabled/paused state)
        val updatedChannels = aggregate.channels.map { channel ->
            val control = updatedPerChannelControls[channel.provider]
            // A provider with no per-channel control follows the global channelEnabled flag.
            val effectiveEnabled = control?.enabled ?: updatedFounderControls.channelEnabled
            // Example: channelEnabled=true, LinkedIn control enabled=false and no global pause
            // give a disabled LinkedIn channel and enabled Facebook and Instagram channels;
            // globalPause=true disables all three regardless of controls.
            channel.copy(
                enabled = updatedFounderControls.channelEnabled && effectiveEnabled && !effectiveGlobalPause,
                updatedAt = nowIso
            )
        }

        // buildAuditEvent writes its row to commercial_audit_event in its own transaction right
        // here, so the audit record is stored even if the aggregate save below fails.
        val audit = buildAuditEvent(
            tenantId = cleanTenantId,
            actorId = actorId,
            entityId = "founder-controls-$cleanTenantId",
            action = "SOCIAL_FOUNDER_CONTROLS_UPDATED",
            result = "SUCCESS",
            details = "publishMode=${updatedFounderControls.publishMode}, globalPause=${updatedFounderControls.globalPause}, schedulePaused=${updatedFounderControls.schedulePaused}, channelEnabled=${updatedFounderControls.channelEnabled}, maxPostsPerDay=${updatedFrequency.maxPostsPerDay}"
        )

        // The returned event is also prepended to the aggregate's trail, which keeps auditTrail
        // newest first.
        val updated = aggregate.copy(
            founderControls = updatedFounderControls,
            channels = updatedChannels,
            auditTrail = listOf(audit) + aggregate.auditTrail,
            updatedAt = nowIso
        )
        saveAggregate(cleanTenantId, updated)
        // The returned view positions its calendars on today's UTC date.
        return toPlatformState(updated)
    }
    // Hands credential handling to the LinkedIn connector and rebuilds all three accounts, so the
    // LinkedIn account reflects the new scope readiness while the Meta accounts are rebuilt from
    // the stored or freshly derived Meta configuration.
    fun connectLinkedInAccount(tenantId: String, actorId: String, request: LinkedInConnectRequest): EzraSocialPlatformState {
        val cleanTenantId = requireValidTenant(tenantId)
        val aggregate = getOrSeedAggregate(cleanTenantId)
        val nowIso = clock().toString()
        val updatedConfig = connector.connect(cleanTenantId, actorId, request)
        val metaConfig = aggregate.metaProviderConfig ?: facebookConnector.metaConnectionStatus(cleanTenantId, null)
        val updatedAccounts = ensureMultiChannelAccounts(cleanTenantId, aggregate.channels, updatedConfig, metaConfig, nowIso)

        // The audit result is the readiness name, e.g. READY, rather than a fixed SUCCESS, so a
        // connect that ends without the needed scopes is still recorded with its outcome.
        val audit = buildAuditEvent(
            tenantId = cleanTenantId,
            actorId = actorId,
            entityId = updatedConfig.organizationUrn,
            action = "LINKEDIN_CONNECT_CONFIGURED",
            result = updatedConfig.scopeReadiness.name,
            details = "scopes=${updatedConfig.grantedScopes.joinToString(",")}"
        )

        val updated = aggregate.copy(
            accounts = updatedAccounts,
            providerConfig = updatedConfig,
            auditTrail = listOf(audit) + aggregate.auditTrail,
            updatedAt = nowIso
        )
        saveAggregate(cleanTenantId, updated)
        return toPlatformState(updated)
    }

    // Mirror of connectLinkedInAccount: the connector returns the disconnected configuration,
    // accounts are rebuilt from it, and the organization URN identifies the audit entity.
    fun disconnectLinkedInAccount(tenantId: String, actorId: String): EzraSocialPlatformState {
        val cleanTenantId = requireValidTenant(tenantId)
        val aggregate = getOrSeedAggregate(cleanTenantId)
        val nowIso = clock().toString()
        val updatedConfig = connector.disconnect(cleanTenantId, actorId)
        val metaConfig = aggregate.metaProviderConfig ?: facebookConnector.metaConnectionStatus(cleanTenantId, null)
        val updatedAccounts = ensureMultiChannelAccounts(cleanTenantId, aggregate.channels, updatedConfig, metaConfig, nowIso)

        val audit = buildAuditEvent(
            tenantId = cleanTenantId,
            actorId = actorId,
            entityId = updatedConfig.organizationUrn,
            action = "LINKEDIN_DISCONNECTED",
            result = "DISCONNECTED"
        )

        val updated = aggregate.copy(
            accounts = updatedAccounts,
            providerConfig = updatedConfig,
            auditTrail = listOf(audit) + aggregate.auditTrail,
            updatedAt = nowIso
        )
        saveAggregate(cleanTenantId, updated)
        return toPlatformState(updated)
    }

    // Passes the stored Meta configuration to the connector, which returns the merged one; the
    // LinkedIn configuration stays as stored. One audit event covers both Meta channels, keyed by
    // page id and Instagram account id, with each channel's readiness in the result.
    fun connectMetaAccount(tenantId: String, actorId: String, request: MetaConnectRequest): EzraSocialPlatformState {
        val cleanTenantId = requireValidTenant(tenantId)
        val aggregate = getOrSeedAggregate(cleanTenantId)
        val nowIso = clock().toString()
        val updatedMeta = facebookConnector.connectMeta(cleanTenantId, request, aggregate.metaProviderConfig)
        val updatedAccounts = ensureMultiChannelAccounts(cleanTenantId, aggregate.channels, aggregate.providerConfig, updatedMeta, nowIso)

        val audit = buildAuditEvent(
            tenantId = cleanTenantId,
            actorId = actorId,
            entityId = "meta:${updatedMeta.facebookPageId}:${updatedMeta.instagramAccountId}",
            action = "META_CONNECT_CONFIGURED",
            result = "FB=${updatedMeta.facebookReadiness.name},IG=${updatedMeta.instagramReadiness.name}",
            details = "permissions=${updatedMeta.grantedPermissions.joinToString(",")}, pageAdmin=${updatedMeta.pageAdminVerified}, igLinked=${updatedMeta.instagramAccountLinked}"
        )

        val updated = aggregate.copy(
            accounts = updatedAccounts,
            metaProviderConfig = updatedMeta,
            auditTrail = listOf(audit) + aggregate.auditTrail,
            updatedAt = nowIso
        )
        saveAggregate(cleanTenantId, updated)
        return toPlatformState(updated)
    }

    // Disconnects both Meta channels in one call; the accounts are rebuilt from the returned
    // configuration so Facebook and Instagram readiness drop together.
    fun disconnectMetaAccount(tenantId: String, actorId: String): EzraSocialPlatformState {
        val cleanTenantId = requireValidTenant(tenantId)
        val aggregate = getOrSeedAggregate(cleanTenantId)
        val nowIso = clock().toString()
        val updatedMeta = facebookConnector.disconnectMeta(cleanTenantId)
        val updatedAccounts = ensureMultiChannelAccounts(cleanTenantId, aggregate.channels, aggregate.providerConfig, updatedMeta, nowIso)

        val audit = buildAuditEvent(
            tenantId = cleanTenantId,
            actorId = actorId,
            entityId = "meta:${updatedMeta.facebookPageId}",
            action = "META_DISCONNECTED",
            result = "DISCONNECTED"
        )

        val updated = aggregate.copy(
            accounts = updatedAccounts,
            metaProviderConfig = updatedMeta,
            auditTrail = listOf(audit) + aggregate.auditTrail,
            updatedAt = nowIso
        )
        saveAggregate(cleanTenantId, updated)
        return toPlatformState(updated)
    }

    // Validates an OAuth redirect in a fixed order: state first, then a provider error, then the
    // authorization code. No branch exchanges the code or stores credentials, so every outcome has
    // accepted=false and the other fields tell the caller how far validation got. Rejections,
    // provider errors and received codes are audited and saved; a missing code returns without
    // either.
    fun handleOAuthCallback(
        provider: SocialProviderType,
        tenantId: String,
        state: String?,
        code: String?,
        error: String?,
        errorDescription: String?,
    ): SocialOAuthCallbackOutcome {
        val normalizedTenantId = requireValidTenant(tenantId)
        val aggregate = getOrSeedAggregate(normalizedTenantId)
        val checkedAt = clock().toString()
        // The expected redirect URI comes from the stored provider configuration; Facebook and
        // Instagram share the Meta configuration's URI.
        val redirectUri = when (provider) {
            SocialProviderType.LINKEDIN -> aggregate.providerConfig.redirectUri
            SocialProviderType.FACEBOOK,
            SocialProviderType.INSTAGRAM,
            -> (aggregate.metaProviderConfig ?: facebookConnector.metaConnectionStatus(normalizedTenantId, null)).redirectUri
            else -> aggregate.providerConfig.redirectUri
        }
        // Attempts are looked up by the SHA-256 hex of the state, so the raw state value is never
        // used as a database key; a null or blank state skips the lookup and leaves attempt null.
        val attemptRepository = OAuthAttemptRepository(database)
        val attempt = state
            ?.takeIf { it.isNotBlank() }
            ?.let { attemptRepository.findPendingByStateHash(sha256Hex(it)) }
        // The pending attempt's module id is resolved through the module table to a module key; an
        // unknown module leaves it null, which fails the comparison below.
        val moduleKey = attempt?.let { pending ->
            ModuleRepository(database).moduleDefinitionById(pending.moduleId)?.key
        }
        // The expected key is the provider name in lower case, e.g. 'linkedin' for LINKEDIN or
        // 'instagram' for INSTAGRAM, and it also names the audit entity, e.g. 'oauth-linkedin'.
        val expectedModuleKey = provider.name.lowercase()
        // The state must belong to a pending one-time attempt for this tenant, redirect URI and provider module.
        val stateAccepted = attempt != null &&
            attempt.tenantId == normalizedTenantId &&
            attempt.redirectUri == redirectUri &&
            moduleKey == expectedModuleKey &&
            attemptRepository.consume(
                tenantId = normalizedTenantId,
                attemptId = attempt.attemptId,
            )

        // The && chain short-circuits, so consume runs only after tenant, redirect URI and module
        // key all match; consuming marks the attempt used, so replaying the same state finds no
        // pending attempt and lands here. This branch reports codeReceived=false even when a code
        // was sent.
        if (!stateAccepted) {
            val audit = buildAuditEvent(
                tenantId = normalizedTenantId,
                actorId = "oauth-callback",
                entityId = "oauth-$expectedModuleKey",
                action = "SOCIAL_OAUTH_CALLBACK_STATE_REJECTED",
                result = "CSRF_STATE_INVALID",
                details = "Missing or invalid OAuth state parameter",
            )
            // Saving persists the audit event in the aggregate's own trail; nothing else changes
            // except updatedAt.
            saveAggregate(
                normalizedTenantId,
                aggregate.copy(
                    auditTrail = listOf(audit) + aggregate.auditTrail,
                    updatedAt = checkedAt,
                ),
            )
            return SocialOAuthCallbackOutcome(
                provider = provider,
                tenantId = normalizedTenantId,
                accepted = false,
                status = "REJECTED_INVALID_STATE",
                stateVerified = false,
                codeReceived = false,
                message = "OAuth callback rejected: missing or invalid CSRF state parameter.",
                redirectUri = redirectUri,
                occurredAt = checkedAt,
            )
        }

        if (!error.isNullOrBlank()) {
            // Only four standard OAuth error codes pass through; anything else becomes
            // 'provider_error', so free-form provider text never reaches the audit record.
            // Example: error='server_error' gives errorCode 'provider_error' and audit result
            // 'PROVIDER_ERROR'.
            val errorCode = error.trim().takeIf { it in setOf("access_denied", "invalid_scope", "unauthorized_client", "temporarily_unavailable") }
                ?: "provider_error"
            val audit = buildAuditEvent(
                tenantId = normalizedTenantId,
                actorId = "oauth-callback",
                entityId = "oauth-$expectedModuleKey",
                action = "SOCIAL_OAUTH_CALLBACK_PROVIDER_ERROR",
                result = errorCode.uppercase(),
                details = errorCode,
            )
            saveAggregate(
                normalizedTenantId,
                aggregate.copy(
                    auditTrail = listOf(audit) + aggregate.auditTrail,
                    updatedAt = checkedAt,
                ),
            )
            return SocialOAuthCallbackOutcome(
                provider = provider,
                tenantId = normalizedTenantId,
                accepted = false,
                status = "OAUTH_PROVIDER_ERROR",
                errorHandled = true,
                stateVerified = true,
                codeReceived = false,
                message = "OAuth provider returned error ($errorCode).",
                redirectUri = redirectUri,
                occurredAt = checkedAt,
            )
        }

        // Valid state but no code: no audit event is built and nothing is saved, although the
        // attempt was already consumed above, so the same state cannot be used again.
        if (code.isNullOrBlank()) {
            return SocialOAuthCallbackOutcome(
                provider = provider,
                tenantId = normalizedTenantId,
                accepted = false,
                status = "MISSING_AUTHORIZATION_CODE",
                stateVerified = true,
                codeReceived = false,
                message = "OAuth callback received valid state but no authorization code.",
                redirectUri = redirectUri,
                occurredAt = checkedAt,
            )
        }

        // The code itself is never written anywhere; the details record only the redirect URI and
        // codeRedacted=true.
        val audit = buildAuditEvent(
            tenantId = normalizedTenantId,
            actorId = "oauth-callback",
            entityId = "oauth-$expectedModuleKey",
            action = "SOCIAL_OAUTH_CALLBACK_CODE_RECEIVED",
            result = "TOKEN_EXCHANGE_NOT_CONFIGURED",
            details = "redirectUri=$redirectUri, codeRedacted=true",
        )
        saveAggregate(
            normalizedTenantId,
            aggregate.copy(
                auditTrail = listOf(audit) + aggregate.auditTrail,
                updatedAt = checkedAt,
            ),
        )
        return SocialOAuthCallbackOutcome(
            provider = provider,
            tenantId = normalizedTenantId,
            accepted = false,
            status = "TOKEN_EXCHANGE_NOT_CONFIGURED",
            stateVerified = true,
            codeReceived = true,
            message = "OAuth state matched an issued one-time attempt, but no social token exchange is configured. No credentials were admitted.",
            redirectUri = redirectUri,
            occurredAt = checkedAt,
        )
    }

    // Creates an ACTIVE campaign that starts today in UTC. Text fields pass through sanitizeCopy,
    // and blank UTM values and landing page fall back to fixed defaults after trimming. The new
    // campaign is placed first, which makes it the default campaign for later posts and plans.
    fun createSocialCampaign(
        tenantId: String,
        actorId: String,
        request: SocialCreateCampaignRequest,
    ): EzraSocialPlatformState {
        val normalizedTenantId = requireValidTenant(tenantId)
        if (request.name.isBlank()) {
            throw IllegalArgumentException("Campaign name is required")
        }
        val aggregate = getOrSeedAggregate(normalizedTenantId)
        val checkedAt = clock().toString()
        // The id takes the first ten characters of a random UUID string: eight hex digits, the
        // hyphen and one more hex digit.
        val campaignId = "scamp-${UUID.randomUUID().toString().take(10)}"
        val campaign = SocialCampaign(
            campaignId = campaignId,
            tenantId = normalizedTenantId,
            name = sanitizeCopy(request.name),
            objective = sanitizeCopy(request.objective),
            contentTheme = sanitizeCopy(request.contentTheme),
            targetAudience = sanitizeCopy(request.targetAudience),
            utmSource = request.utmSource.trim().ifEmpty { "linkedin" },
            utmMedium = request.utmMedium.trim().ifEmpty { "organic_social" },
            utmCampaign = request.utmCampaign.trim().ifEmpty { "brightline_cfo_nz_launch_2026" },
            utmContent = request.utmContent.trim().ifEmpty { "company_page_post" },
            landingPageUrl = request.landingPageUrl.trim().ifEmpty {
                "https://www.app.example/register?returnTo=%2Fportal%2Fbilling"
            },
            status = "ACTIVE",
            startDate = LocalDate.ofInstant(clock(), ZoneOffset.UTC).toString(),
            createdAt = checkedAt,
            updatedAt = checkedAt,
        )
        val audit = buildAuditEvent(
            tenantId = normalizedTenantId,
            actorId = actorId,
            entityId = campaignId,
            action = "SOCIAL_CAMPAIGN_CREATED",
            result = "SUCCESS",
            details = campaign.name,
        )
        // New campaigns go first, so agg.campaigns.first() elsewhere returns the most recently
        // created one.
        val updated = aggregate.copy(
            campaigns = listOf(campaign) + aggregate.campaigns,
            auditTrail = listOf(audit) + aggregate.auditTrail,
            updatedAt = checkedAt,
        )
        saveAggregate(normalizedTenantId, updated)
        return toPlatformState(updated)
    }

    // Creates an ACTIVE content plan and fills any empty inputs from the aggregate; the plan is
    // prepended like campaigns, so the newest plan becomes the default for new posts.
    fun createContentPlan(
        tenantId: String,
        actorId: String,
        request: SocialCreateContentPlanRequest,
    ): EzraSocialPlatformState {
        val normalizedTenantId = requireValidTenant(tenantId)
        if (request.title.isBlank()) {
            throw IllegalArgumentException("Content plan title is required")
        }
        val aggregate = getOrSeedAggregate(normalizedTenantId)
        val checkedAt = clock().toString()
        val planId = "splan-${UUID.randomUUID().toString().take(10)}"
        // Themes are sanitised and blanks dropped; if none remain, the first four active founder
        // themes are used. targetPostsPerWeek is clamped to 1..14, e.g. 20 stores 14. An empty
        // campaign list takes the newest campaign, or stays empty when there is none.
        val plan = SocialContentPlan(
            planId = planId,
            tenantId = normalizedTenantId,
            title = sanitizeCopy(request.title),
            cadenceSummary = sanitizeCopy(request.cadenceSummary),
            themes = request.themes.map { sanitizeCopy(it) }.filter { it.isNotEmpty() }
                .ifEmpty { aggregate.founderControls.activeContentThemes.take(4) },
            targetPostsPerWeek = request.targetPostsPerWeek.coerceIn(1, 14),
            campaignIds = request.campaignIds.ifEmpty { aggregate.campaigns.map { it.campaignId }.take(1) },
            status = "ACTIVE",
            createdAt = checkedAt,
            updatedAt = checkedAt,
        )
        val audit = buildAuditEvent(
            tenantId = normalizedTenantId,
            actorId = actorId,
            entityId = planId,
            action = "SOCIAL_CONTENT_PLAN_CREATED",
            result = "SUCCESS",
            details = plan.title,
        )
        val updated = aggregate.copy(
            contentPlans = listOf(plan) + aggregate.contentPlans,
            auditTrail = listOf(audit) + aggregate.auditTrail,
            updatedAt = checkedAt,
        )
        saveAggregate(normalizedTenantId, updated)
        return toPlatformState(updated)
    }

    // Registers or replaces a brand asset. A caller-supplied assetId is trimmed and reused, so
    // registering the same id again replaces the earlier asset; otherwise a random 'sasset-' id is
    // made. Title and alt text are sanitised, while approval, rights and technical fields are
    // stored as given and judged later by validateAssets when a post uses the asset.
    fun registerBrandAsset(tenantId: String, actorId: String, request: SocialRegisterAssetRequest): EzraSocialPlatformState {
        val cleanTenant = requireValidTenant(tenantId)
        require(request.title.isNotBlank()) { "Asset title is required" }
        val agg = getOrSeedAggregate(cleanTenant)
        val now = clock().toString()
        val assetId = request.assetId?.trim()?.takeIf { it.isNotEmpty() } ?: ("sasset-${UUID.randomUUID().toString().take(10)}")
        
        val newAsset = SocialAsset(
            assetId = assetId,
            tenantId = cleanTenant,
            assetType = request.assetType,
            title = sanitizeCopy(request.title),
            source = request.source,
            approvalStatus = request.approvalStatus,
            rightsVerified = request.rightsVerified,
            altText = sanitizeCopy(request.altText),
            widthPx = request.widthPx,
            heightPx = request.heightPx,
            mimeType = request.mimeType,
            checksumSha256 = request.checksumSha256,
            storageRef = request.storageRef,
            createdAt = now
        )
        
        // The audit result is the asset's approval status and the details show title and pixel
        // size, e.g. 'Card (1200x627)'; missing dimensions print as null.
        val auditEvent = buildAuditEvent(
            tenantId = cleanTenant,
            actorId = actorId,
            entityId = assetId,
            action = "SOCIAL_BRAND_ASSET_REGISTERED",
            result = newAsset.approvalStatus,
            details = "${newAsset.title} (${newAsset.widthPx}x${newAsset.heightPx})"
        )
        
        // Any older asset with the same id is filtered out and the new one placed first, so asset
        // ids stay unique within the tenant.
        val updated = agg.copy(
            assets = listOf(newAsset) + agg.assets.filter { it.assetId != assetId },
            auditTrail = listOf(auditEvent) + agg.auditTrail,
            updatedAt = now
        )
        saveAggregate(cleanTenant, updated)
        return toPlatformState(updated)
    }

    // Creates a DRAFT master post at version 1. Copy is scored by the quality gate and assets by
    // validateAssets; an asset failure forces the evaluation to FAIL. Variants for all three
    // channels are generated, and an engagement record is seeded with one connector snapshot per
    // provider before any publication exists.
    fun createSocialPost(tenantId: String, actorId: String, request: SocialCreateOrUpdatePostRequest): EzraSocialPlatformState {
        val cleanTenant = requireValidTenant(tenantId)
        require(request.title.isNotBlank() && request.body.isNotBlank()) { "Post title and body are required" }
        val agg = getOrSeedAggregate(cleanTenant)
        val now = clock().toString()
        val postId = "spost-${UUID.randomUUID().toString().take(10)}"
        
        // 1. Evaluate copy claims and quality rules
        val evaluation = qualityGate.evaluatePost(
            title = request.title,
            hook = request.hook,
            body = request.body,
            targetUrl = request.targetUrl,
            claims = request.claims,
            evidenceRefs = request.evidenceRefs
        )
        
        // 2. Validate asset governance constraints
        val (assetsValid, assetErrors) = qualityGate.validateAssets(
            format = request.format,
            assetIds = request.assetIds,
            tenantAssets = agg.assets
        )
        
        // Asset problems override a passing copy score: passed becomes false and the result FAIL,
        // with the copy's own blocking reasons kept ahead of the asset errors.
        val finalEvaluation = if (!assetsValid) {
            evaluation.copy(
                qualityResult = "FAIL",
                passed = false,
                blockingReasons = evaluation.blockingReasons + assetErrors
            )
        } else {
            evaluation
        }
        
        // 3. Create initial version
        val initialVersion = SocialPostVersion(
            versionNumber = 1,
            title = request.title.trim(),
            hook = request.hook.trim(),
            body = request.body.trim(),
            callToAction = request.callToAction.trim(),
            targetUrl = request.targetUrl.trim(),
            hashtags = request.hashtags,
            format = request.format,
            assetIds = request.assetIds,
            claims = finalEvaluation.claims,
            evidenceRefs = finalEvaluation.evidenceRefs,
            qualityEvaluation = finalEvaluation,
            editedBy = actorId,
            createdAt = now
        )
        
        val currentState = SocialPostState.DRAFT
        // The key hashes tenant, post id, version 1 and the untrimmed title and body, while the
        // stored fields are trimmed. updateSocialPost computes a fresh key for each new version.
        val idempotencyKey = computeIdempotencyKey(cleanTenant, postId, 1, request.title, request.body)
        
        // accountId and channelId come from the first account and channel, which the ensure
        // helpers always order LinkedIn first. Without campaignId or planId the newest campaign or
        // plan is used; first() throws NoSuchElementException when that list is empty. An empty
        // targetChannels list means all three providers.
        val rawPost = SocialPost(
            postId = postId,
            tenantId = cleanTenant,
            accountId = agg.accounts.first().accountId,
            campaignId = request.campaignId ?: agg.campaigns.first().campaignId,
            planId = request.planId ?: agg.contentPlans.first().planId,
            contentTheme = request.contentTheme,
            channelId = agg.channels.first().channelId,
            postArchetype = "MASTER_SOCIAL_POST",
            targetChannels = request.targetChannels.ifEmpty { listOf(SocialProviderType.LINKEDIN, SocialProviderType.FACEBOOK, SocialProviderType.INSTAGRAM) },
            title = request.title.trim(),
            hook = request.hook.trim(),
            body = request.body.trim(),
            callToAction = request.callToAction.trim(),
            targetUrl = request.targetUrl.trim(),
            hashtags = request.hashtags,
            format = request.format,
            assetIds = request.assetIds,
            claims = finalEvaluation.claims,
            evidenceRefs = finalEvaluation.evidenceRefs,
            unverifiedClaims = finalEvaluation.unverifiedClaims,
            qualityResult = finalEvaluation.qualityResult,
            qualityEvaluation = finalEvaluation,
            state = currentState,
            versions = listOf(initialVersion),
            currentVersion = 1,
            idempotencyKey = idempotencyKey,
            utmSource = request.utmSource,
            utmMedium = request.utmMedium,
            utmCampaign = request.utmCampaign,
            utmContent = request.utmContent,
            createdBy = actorId,
            createdAt = now,
            updatedAt = now
        )

        // Generates the Facebook and Instagram variants from the master copy and a LinkedIn
        // variant mirroring the master, together with the per-channel publication states.
        val newPost = ensurePostHasMultichannelVariants(
            tenantId = cleanTenant,
            post = rawPost,
            channels = agg.channels,
            accounts = agg.accounts,
            assets = agg.assets,
        )
        
        // Passing null as the external post id asks each connector for a snapshot of a post that
        // is not published yet; the LinkedIn snapshot becomes the headline latestSnapshot and all
        // three go into history.
        val metaConfig = agg.metaProviderConfig ?: facebookConnector.metaConnectionStatus(cleanTenant, null)
        val liStatus = connector.retrieveEngagementAndMetrics(cleanTenant, postId, null, agg.providerConfig)
        val fbStatus = facebookConnector.retrieveChannelEngagementAndMetrics(cleanTenant, SocialProviderType.FACEBOOK, postId, null, metaConfig)
        val igStatus = instagramConnector.retrieveChannelEngagementAndMetrics(cleanTenant, SocialProviderType.INSTAGRAM, postId, null, metaConfig)
        val initialEngagement = SocialEngagement(
            postId = postId,
            tenantId = cleanTenant,
            latestSnapshot = liStatus.snapshot,
            providerSnapshots = mapOf(
                SocialProviderType.LINKEDIN to liStatus.snapshot,
                SocialProviderType.FACEBOOK to fbStatus.snapshot,
                SocialProviderType.INSTAGRAM to igStatus.snapshot,
            ),
            history = listOf(liStatus.snapshot, fbStatus.snapshot, igStatus.snapshot)
        )
        
        // The result records state, quality verdict and variant count, e.g. 'DRAFT (quality=PASS,
        // variants=3)'.
        val auditEvent = buildAuditEvent(
            tenantId = cleanTenant,
            actorId = actorId,
            entityId = postId,
            action = "SOCIAL_POST_CREATED",
            result = "${currentState.name} (quality=${finalEvaluation.qualityResult}, variants=${newPost.variants.size})",
            details = newPost.title
        )
        
        // Post and engagement are both prepended, keeping the newest-first order the rest of the
        // class relies on.
        val updated = agg.copy(
            posts = listOf(newPost) + agg.posts,
            engagements = listOf(initialEngagement) + agg.engagements,
            auditTrail = listOf(auditEvent) + agg.auditTrail,
            updatedAt = now
        )
        saveAggregate(cleanTenant, updated)
        return toPlatformState(updated)
    }

    // Saves edited master copy as a new version. Any non-published post is sent back to DRAFT with
    // approval, schedule, variants and channel states cleared, and variants are regenerated from
    // the new copy; per-channel edits made through upsertChannelVariant do not survive a master
    // edit.
    fun updateSocialPost(tenantId: String, actorId: String, postId: String, request: SocialCreateOrUpdatePostRequest): EzraSocialPlatformState {
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        val existingPost = requireTenantPost(agg, cleanTenant, postId)
        
        // A published post cannot change; the message points callers to duplicateSocialPost, which
        // creates a new draft from the same content.
        if (existingPost.state == SocialPostState.PUBLISHED) {
            throw IllegalStateException("Published post $postId is immutable; duplicate the post to create a new draft.")
        }

        val now = clock().toString()
        
        // Evaluate copy claims and quality rules
        val evaluation = qualityGate.evaluatePost(
            title = request.title,
            hook = request.hook,
            body = request.body,
            targetUrl = request.targetUrl,
            claims = request.claims,
            evidenceRefs = request.evidenceRefs
        )
        
        // Validate asset governance constraints
        val (assetsValid, assetErrors) = qualityGate.validateAssets(
            format = request.format,
            assetIds = request.assetIds,
            tenantAssets = agg.assets
        )
        
        val finalEvaluation = if (!assetsValid) {
            evaluation.copy(
                qualityResult = "FAIL",
                passed = false,
                blockingReasons = evaluation.blockingReasons + assetErrors
            )
        } else {
            evaluation
        }
        
        // Create the next version snapshot
        val nextVersionNum = existingPost.currentVersion + 1
        // Example: a post at currentVersion 2 gets version 3 appended to versions; earlier
        // versions stay as history and are never rewritten.
        val nextVersion = SocialPostVersion(
            versionNumber = nextVersionNum,
            title = request.title.trim(),
            hook = request.hook.trim(),
            body = request.body.trim(),
            callToAction = request.callToAction.trim(),
            targetUrl = request.targetUrl.trim(),
            hashtags = request.hashtags,
            format = request.format,
            assetIds = request.assetIds,
            claims = finalEvaluation.claims,
            evidenceRefs = finalEvaluation.evidenceRefs,
            qualityEvaluation = finalEvaluation,
            editedBy = actorId,
            createdAt = now
        )
        
        // Validate the transition back to draft
        SocialPostStateMachine.validateTransition(
            existingPost.state,
            SocialPostState.DRAFT,
            finalEvaluation,
            assetsValid,
            agg.founderControls.publishMode,
            founderApproved = false,
            liveAutonomousAuthorised = agg.founderControls.liveAutonomousSocialPublishingEnabled,
        )
        
        // validateTransition above throws when the state machine refuses the move to DRAFT, so
        // nothing is saved; founderApproved is false because an edit voids approval. The key is
        // recomputed for the new version, so each version has a distinct key. targetChannels,
        // campaignId and planId keep stored values when omitted, but contentTheme always takes the
        // request value.
        val baseUpdatedPost = existingPost.copy(
            title = request.title.trim(),
            hook = request.hook.trim(),
            body = request.body.trim(),
            callToAction = request.callToAction.trim(),
            targetUrl = request.targetUrl.trim(),
            hashtags = request.hashtags,
            format = request.format,
            assetIds = request.assetIds,
            claims = finalEvaluation.claims,
            evidenceRefs = finalEvaluation.evidenceRefs,
            unverifiedClaims = finalEvaluation.unverifiedClaims,
            qualityResult = finalEvaluation.qualityResult,
            qualityEvaluation = finalEvaluation,
            currentVersion = nextVersionNum,
            versions = existingPost.versions + nextVersion,
            state = SocialPostState.DRAFT,
            approval = null,
            schedule = null,
            variants = emptyList(),
            channelStates = emptyMap(),
            idempotencyKey = computeIdempotencyKey(cleanTenant, postId, nextVersionNum, request.title, request.body),
            utmSource = request.utmSource,
            utmMedium = request.utmMedium,
            utmCampaign = request.utmCampaign,
            utmContent = request.utmContent,
            updatedAt = now,
            targetChannels = request.targetChannels.ifEmpty { existingPost.targetChannels },
            contentTheme = request.contentTheme,
            campaignId = request.campaignId ?: existingPost.campaignId,
            planId = request.planId ?: existingPost.planId,
        )
        // Because variants was emptied above, every channel variant is generated again from the
        // edited master copy, starting from scratch.
        val updatedPost = ensurePostHasMultichannelVariants(
            tenantId = cleanTenant,
            post = baseUpdatedPost,
            channels = agg.channels,
            accounts = agg.accounts,
            assets = agg.assets,
        )
        
        // Result example: 'v3 (PASS)', combining the new version number and the quality verdict.
        val auditEvent = buildAuditEvent(
            tenantId = cleanTenant,
            actorId = actorId,
            entityId = postId,
            action = "SOCIAL_POST_EDITED",
            result = "v$nextVersionNum (${finalEvaluation.qualityResult})",
            details = updatedPost.title
        )
        
        val updated = agg.copy(
            posts = agg.posts.map { if (it.postId == postId) updatedPost else it },
            auditTrail = listOf(auditEvent) + agg.auditTrail,
            updatedAt = now
        )
        saveAggregate(cleanTenant, updated)
        return toPlatformState(updated)
    }

    /**
     * Updates the channel variant of a post for one provider and re-evaluates its quality.
     */
    fun upsertChannelVariant(
        tenantId: String,
        actorId: String,
        postId: String,
        request: SocialUpsertChannelVariantRequest
    ): EzraSocialPlatformState {
        val cleanTenant = requireValidTenant(tenantId)
        val aggregate = getOrSeedAggregate(cleanTenant)
        // Variants are ensured before the lookup, so a post stored without variants still has one
        // for each of the three providers; the ensured post is what gets saved.
        val post = ensurePostHasMultichannelVariants(
            tenantId = cleanTenant,
            post = requireTenantPost(aggregate, cleanTenant, postId),
            channels = aggregate.channels,
            accounts = aggregate.accounts,
            assets = aggregate.assets
        )

        // A provider outside LinkedIn, Facebook and Instagram has no variant and throws
        // IllegalArgumentException.
        val targetVariant = post.variants.find { it.provider == request.provider } ?: throw IllegalArgumentException("Variant for provider ${request.provider} not found on post $postId")

        // Protect active published channels from edits
        if (targetVariant.state == SocialPostState.PUBLISHED) {
            throw IllegalStateException("Cannot modify ${request.provider} variant on post $postId because that channel is already PUBLISHED.")
        }

        val now = clock().toString()

        // Each field left null in the request keeps the variant's current value; strings that are
        // given are trimmed.
        val nextFormat = request.format ?: targetVariant.format
        val nextTitle = request.title?.trim() ?: targetVariant.title
        val nextHook = request.hook?.trim() ?: targetVariant.hook
        val nextBody = request.body?.trim() ?: targetVariant.body
        val nextCallToAction = request.callToAction?.trim() ?: targetVariant.callToAction
        val nextTargetUrl = request.targetUrl?.trim() ?: targetVariant.targetUrl
        val nextHashtags = request.hashtags ?: targetVariant.hashtags
        val nextAssetIds = request.assetIds ?: targetVariant.assetIds
        val nextClaims = request.claims ?: targetVariant.claims
        val nextEvidenceRefs = request.evidenceRefs ?: targetVariant.evidenceRefs

        // Evaluate the quality of this channel variant
        val qualityEvaluation = qualityGate.evaluateChannelVariant(
            provider = request.provider,
            format = nextFormat,
            title = nextTitle,
            hook = nextHook,
            body = nextBody,
            targetUrl = nextTargetUrl,
            masterClaims = post.claims,
            masterEvidenceRefs = post.evidenceRefs,
            variantClaims = nextClaims,
            variantEvidenceRefs = nextEvidenceRefs,
            assetIds = nextAssetIds,
            tenantAssets = aggregate.assets
        )

        // Claims parity is order-sensitive list equality after trimming each entry. Example:
        // master ['a','b'] and variant [' a','b '] match; ['b','a'] does not. Evidence references
        // must match the same way.
        val claimsConsistent = nextClaims.map(String::trim) == post.claims.map(String::trim) &&
            nextEvidenceRefs.map(String::trim) == post.evidenceRefs.map(String::trim)

        // Assets are checked again separately from the evaluation, and this result alone sets
        // assetRightsVerified.
        val assetProbe = qualityGate.validateAssets(nextFormat, nextAssetIds, aggregate.assets)
        val assetCheckPassed = assetProbe.first

        // The variant reaches READY_FOR_APPROVAL only when quality, claims parity and assets all
        // pass; any failure makes it WITHHELD. Either way any earlier approval and schedule are
        // dropped below, so an edited variant must be approved again.
        val nextVariantState = if (qualityEvaluation.passed && claimsConsistent && assetCheckPassed) {
            SocialPostState.READY_FOR_APPROVAL
        } else {
            SocialPostState.WITHHELD
        }

        // The key uses the post's current version with the variant's new title and body, so
        // changing the copy changes the key.
        val nextChannelIdempotencyKey = computeChannelIdempotencyKey(
            tenantId = cleanTenant,
            postId = postId,
            provider = request.provider,
            version = post.currentVersion,
            title = nextTitle,
            body = nextBody
        )

        // failureCategory reports QUALITY_FAILED for claims or quality problems and ASSET_FAILED
        // only when those pass; failureReason is null when there are no blocking reasons.
        val updatedVariant = targetVariant.copy(
            format = nextFormat,
            title = nextTitle,
            hook = nextHook,
            body = nextBody,
            callToAction = nextCallToAction,
            targetUrl = nextTargetUrl,
            hashtags = nextHashtags,
            assetIds = nextAssetIds,
            claims = nextClaims,
            evidenceRefs = nextEvidenceRefs,
            factualClaimsMatchMaster = claimsConsistent,
            brandConstraintsPassed = qualityEvaluation.brandChecks.all { it.passed } && qualityEvaluation.maturityViolations.isEmpty(),
            assetRightsVerified = assetCheckPassed,
            qualityResult = qualityEvaluation.qualityResult,
            qualityEvaluation = qualityEvaluation,
            state = nextVariantState,
            approval = null,
            schedule = null,
            failureCategory = if (!claimsConsistent || !qualityEvaluation.passed) SocialFailureCategory.QUALITY_FAILED else if (!assetCheckPassed) SocialFailureCategory.ASSET_FAILED else null,
            failureReason = qualityEvaluation.blockingReasons.joinToString("; ").ifEmpty { null },
            idempotencyKey = nextChannelIdempotencyKey,
            updatedAt = now
        )

        val nextVariants = post.variants.map { if (it.provider == request.provider) updatedVariant else it }

        // Publication id, permalink and publish time come from the previous channel state, while
        // status, failure and key take the new values. A channel with no prior state starts at
        // retryCount 0 and NOT_AUTHORISED metrics.
        val updatedChannelStates = post.channelStates.toMutableMap().apply {
            val oldState = this[request.provider]
            this[request.provider] = SocialChannelPublicationState(
                provider = request.provider,
                channelId = updatedVariant.channelId,
                externalPublicationId = oldState?.externalPublicationId,
                externalPermalink = oldState?.externalPermalink,
                status = nextVariantState,
                publishedAt = oldState?.publishedAt,
                failureCategory = updatedVariant.failureCategory,
                failureReason = updatedVariant.failureReason,
                retryCount = oldState?.retryCount ?: 0,
                metricsState = oldState?.metricsState ?: SocialMetricCapabilityState.NOT_AUTHORISED,
                idempotencyKey = nextChannelIdempotencyKey
            )
        }

        val updatedPost = post.copy(
            variants = nextVariants,
            channelStates = updatedChannelStates,
            updatedAt = now
        )

        val audit = buildAuditEvent(
            tenantId = cleanTenant,
            actorId = actorId,
            entityId = "$postId:${request.provider.name}",
            action = "SOCIAL_CHANNEL_VARIANT_UPSERTED",
            result = "${nextVariantState.name} (quality=${qualityEvaluation.qualityResult}, claimsMatch=$claimsConsistent)",
            details = updatedVariant.blockingSummary()
        )

        val nextAggregate = aggregate.copy(
            posts = aggregate.posts.map { if (it.postId == postId) updatedPost else it },
            auditTrail = listOf(audit) + aggregate.auditTrail,
            updatedAt = now
        )
        saveAggregate(cleanTenant, nextAggregate)
        return toPlatformState(nextAggregate)
    }

    /**
     * Creates a new post copied from an existing one, with " (Copy)" appended to the title.
     */
    fun duplicateSocialPost(tenantId: String, actorId: String, postId: String): EzraSocialPlatformState {
        // Copies the source post's master content into a fresh createSocialPost call, so the copy
        // gets a new id, is scored again and starts as DRAFT at version 1. Variants, approvals,
        // schedules, publications and targetChannels are not copied, so the copy targets all three
        // providers.
        val cleanTenant = requireValidTenant(tenantId)
        val aggregate = getOrSeedAggregate(cleanTenant)
        val sourcePost = requireTenantPost(aggregate, cleanTenant, postId)

        return createSocialPost(
            tenantId = cleanTenant,
            actorId = actorId,
            request = SocialCreateOrUpdatePostRequest(
                campaignId = sourcePost.campaignId,
                planId = sourcePost.planId,
                contentTheme = sourcePost.contentTheme,
                format = sourcePost.format,
                title = "${sourcePost.title} (Copy)",
                hook = sourcePost.hook,
                body = sourcePost.body,
                callToAction = sourcePost.callToAction,
                targetUrl = sourcePost.targetUrl,
                hashtags = sourcePost.hashtags,
                assetIds = sourcePost.assetIds,
                claims = sourcePost.claims,
                evidenceRefs = sourcePost.evidenceRefs,
                utmSource = sourcePost.utmSource,
                utmMedium = sourcePost.utmMedium,
                utmCampaign = sourcePost.utmCampaign,
                utmContent = sourcePost.utmContent
            )
        )
    }

    // ── Mutation methods ───────────────────────────────────────────────────────

    /**
     * Run the quality gate and asset checks on a post, move it through
     * QUALITY_REVIEW to READY_FOR_APPROVAL or WITHHELD, record an audit event,
     * and save the updated aggregate.
     */
    fun submitPostForQualityReview(
        tenantId: String,
        actorId: String,
        postId: String
    ): EzraSocialPlatformState {
        val tid = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(tid)
        val post = requireTenantPost(agg, tid, postId)
        val nowTs = clock().toString()

        // Scoring uses the master fields as stored; variants are not evaluated again by this
        // method.
        val evaluation = qualityGate.evaluatePost(
            title        = post.title,
            hook         = post.hook,
            body         = post.body,
            targetUrl    = post.targetUrl,
            claims       = post.claims,
            evidenceRefs = post.evidenceRefs
        )

        val (assetsValid, assetErrors) = qualityGate.validateAssets(
            post.format,
            post.assetIds,
            agg.assets
        )

        val effectiveEval = if (assetsValid) evaluation
        else evaluation.copy(
            qualityResult  = "FAIL",
            passed         = false,
            blockingReasons = evaluation.blockingReasons + assetErrors
        )

        // Only a master approval with status APPROVED counts toward founderApproved.
        val isApproved        = post.approval?.status == "APPROVED"
        val liveAutoEnabled   = agg.founderControls.liveAutonomousSocialPublishingEnabled

        // The state machine is asked twice: whether the current state may enter QUALITY_REVIEW,
        // then whether QUALITY_REVIEW may go to the outcome. QUALITY_REVIEW itself is never
        // stored; the post lands directly on READY_FOR_APPROVAL or WITHHELD.
        SocialPostStateMachine.validateTransition(
            from                       = post.state,
            to                         = SocialPostState.QUALITY_REVIEW,
            qualityEvaluation                      = effectiveEval,
            assetsValid                     = assetsValid,
            publishMode                     = agg.founderControls.publishMode,
            founderApproved                      = isApproved,
            liveAutonomousAuthorised           = liveAutoEnabled
        )

        val targetState = if (effectiveEval.passed && assetsValid) {
            SocialPostStateMachine.validateTransition(
                from                       = SocialPostState.QUALITY_REVIEW,
                to                         = SocialPostState.READY_FOR_APPROVAL,
                qualityEvaluation                      = effectiveEval,
                assetsValid                     = true,
                publishMode                     = agg.founderControls.publishMode,
                founderApproved                      = isApproved,
                liveAutonomousAuthorised           = liveAutoEnabled
            )
            SocialPostState.READY_FOR_APPROVAL
        } else {
            // The withhold check passes no approval and no autonomy, since neither can apply to a
            // post that failed its gates.
            SocialPostStateMachine.validateTransition(
                from                       = SocialPostState.QUALITY_REVIEW,
                to                         = SocialPostState.WITHHELD,
                qualityEvaluation                      = effectiveEval,
                assetsValid                     = assetsValid,
                publishMode                     = agg.founderControls.publishMode,
                founderApproved                      = false,
                liveAutonomousAuthorised           = false
            )
            SocialPostState.WITHHELD
        }

        // Asset failure takes precedence over quality failure here, the reverse of the order used
        // in upsertChannelVariant.
        val failureCategory = if (!assetsValid) SocialFailureCategory.ASSET_FAILED
                     else if (!effectiveEval.passed) SocialFailureCategory.QUALITY_FAILED
                     else null

        // Quality fields are refreshed from the evaluation; lastFailureMessage is null when there
        // are no blocking reasons, so a passing review clears an earlier message.
        val updatedPost = post.copy(
            claims                 = effectiveEval.claims,
            evidenceRefs           = effectiveEval.evidenceRefs,
            unverifiedClaims       = effectiveEval.unverifiedClaims,
            qualityResult          = effectiveEval.qualityResult,
            qualityEvaluation      = effectiveEval,
            state                  = targetState,
            lastFailureCategory    = failureCategory,
            lastFailureMessage     = effectiveEval.blockingReasons.joinToString("; ").takeIf { it.isNotEmpty() },
            updatedAt              = nowTs
        )

        // When every gate passes the details hold a fixed success sentence instead of an empty
        // string.
        val audit = buildAuditEvent(
            tenantId     = tid,
            actorId      = actorId,
            entityId     = postId,
            action       = "SOCIAL_QUALITY_GATE_EVALUATED",
            result       = "${targetState.name} (${effectiveEval.qualityResult})",
            details      = effectiveEval.blockingReasons.joinToString("; ").ifEmpty { "All quality, claim, maturity, and asset gates passed." }
        )

        val nextAgg = agg.copy(
            posts        = agg.posts.map { if (it.postId == postId) updatedPost else it },
            auditTrail   = listOf(audit) + agg.auditTrail,
            updatedAt    = nowTs
        )
        saveAggregate(tid, nextAgg)
        return toPlatformState(nextAgg)
    }

  // Records a founder decision on a whole post. A request naming a provider is handed to
  // approveOrWithholdChannelVariant. WITHHOLD or REJECT withholds; any other decision text,
  // including an empty one, takes the approval path. Neither path changes a variant or channel
  // state that is already PUBLISHED.
  fun approveOrWithholdPost(
    tenantId: String,
    actorId: String,
    postId: String,
    request: SocialApproveOrWithholdPostRequest,
  ): EzraSocialPlatformState {
    val cleanTenant = requireValidTenant(tenantId)
    val agg = getOrSeedAggregate(cleanTenant)
    var post = requireTenantPost(agg, cleanTenant, postId)
    // The post is reassigned to its variant-ensured form so the withhold path below covers all
    // three channels.
    post = ensurePostHasMultichannelVariants(cleanTenant, post, agg.channels, agg.accounts, agg.assets)
    val nowIso = clock().toString()
    // Decision text is trimmed and upper-cased, so ' withhold ' and 'Withhold' both match.
    val decision = request.decision.trim().uppercase()

    if (request.provider != null) {
      return approveOrWithholdChannelVariant(cleanTenant, actorId, postId, request.provider, decision, request.notes)
    }

    // Asset validity is computed once from the master; the approval path reuses this value even
    // after a DRAFT post is resubmitted.
    val (assetsValid, _) = qualityGate.validateAssets(post.format, post.assetIds, agg.assets)

    if (decision == "WITHHOLD" || decision == "REJECT") {
      SocialPostStateMachine.validateTransition(
        from = post.state,
        to = SocialPostState.WITHHELD,
        qualityEvaluation = post.qualityEvaluation,
        assetsValid = assetsValid,
        publishMode = agg.founderControls.publishMode,
        founderApproved = false,
        liveAutonomousAuthorised = agg.founderControls.liveAutonomousSocialPublishingEnabled,
      )
      // One approval record covers all channels; each non-published variant gets a copy scoped to
      // CHANNEL_VARIANT with its own provider set.
      val approval = SocialApproval(
        approvalId = "sappr-${UUID.randomUUID().toString().take(10)}",
        postId = postId,
        tenantId = cleanTenant,
        scope = "ALL_CHANNELS",
        status = "WITHHELD",
        actorId = actorId,
        notes = sanitizeCopy(request.notes),
        decidedAt = nowIso,
      )
      // Withholding cancels the master schedule and every non-published variant schedule by status
      // only, and clears scheduledAt in the matching channel states.
      val updatedPost = post.copy(
        state = SocialPostState.WITHHELD,
        approval = approval,
        schedule = post.schedule?.copy(status = "CANCELLED"),
        variants = post.variants.map {
          if (it.state == SocialPostState.PUBLISHED) it
          else it.copy(
            state = SocialPostState.WITHHELD,
            approval = approval.copy(provider = it.provider, scope = "CHANNEL_VARIANT"),
            schedule = it.schedule?.copy(status = "CANCELLED"),
            updatedAt = nowIso,
          )
        },
        channelStates = post.channelStates.mapValues { (_, state) ->
          if (state.status == SocialPostState.PUBLISHED) state
          else state.copy(status = SocialPostState.WITHHELD, scheduledAt = null)
        },
        updatedAt = nowIso,
      )
      // Positional arguments are tenantId, actorId, entityId, action, result and details; the
      // audit details take the notes as sent, while the approval record stores the sanitised text.
      val audit = buildAuditEvent(cleanTenant, actorId, postId, "SOCIAL_POST_WITHHELD", "WITHHELD", request.notes)
      val next = agg.copy(
        posts = agg.posts.map { if (it.postId == postId) updatedPost else it },
        auditTrail = listOf(audit) + agg.auditTrail,
        updatedAt = nowIso,
      )
      saveAggregate(cleanTenant, next)
      return toPlatformState(next)
    }

    var workingPost = post
    // A DRAFT post is first run through submitPostForQualityReview, which saves its own aggregate;
    // the approval then works on the post that call returned.
    if (workingPost.state == SocialPostState.DRAFT) {
      val submitted = submitPostForQualityReview(cleanTenant, actorId, postId)
      val submittedPost = submitted.posts.first { it.postId == postId }
      workingPost = ensurePostHasMultichannelVariants(cleanTenant, submittedPost, agg.channels, agg.accounts, agg.assets)
    }
    // Reloaded so the save made by submitPostForQualityReview is the base of the final write;
    // building from agg would overwrite that review.
    val refreshed = getOrSeedAggregate(cleanTenant)
    // founderApproved is true because this call is the founder decision; the state machine still
    // judges the current state, quality and mode.
    SocialPostStateMachine.validateTransition(
      from = workingPost.state,
      to = SocialPostState.APPROVED,
      qualityEvaluation = workingPost.qualityEvaluation,
      assetsValid = assetsValid,
      publishMode = refreshed.founderControls.publishMode,
      founderApproved = true,
      liveAutonomousAuthorised = refreshed.founderControls.liveAutonomousSocialPublishingEnabled,
    )
    // scope records whether variants are approved along with the master: ALL_CHANNELS or
    // MASTER_ONLY. Only ALL_CHANNELS lets the Meta publish and schedule paths accept this master
    // approval.
    val approval = SocialApproval(
      approvalId = "sappr-${UUID.randomUUID().toString().take(10)}",
      postId = postId,
      tenantId = cleanTenant,
      scope = if (request.approveAllChannels) "ALL_CHANNELS" else "MASTER_ONLY",
      status = "APPROVED",
      actorId = actorId,
      notes = sanitizeCopy(request.notes),
      decidedAt = nowIso,
    )
    // With approveAllChannels, each non-published variant is approved only if it passed quality,
    // matches master claims and has verified asset rights, each getting its own approval id;
    // failing variants become WITHHELD. Without it, variants keep their states and only the master
    // is approved.
    val updatedVariants = if (request.approveAllChannels) {
      workingPost.variants.map { variant ->
        if (variant.state == SocialPostState.PUBLISHED) variant
        else if (variant.qualityEvaluation.passed && variant.factualClaimsMatchMaster && variant.assetRightsVerified) {
          variant.copy(
            state = SocialPostState.APPROVED,
            approval = approval.copy(approvalId = "sappr-${variant.provider.name.lowercase()}-${UUID.randomUUID().toString().take(8)}", provider = variant.provider, scope = "ALL_CHANNELS"),
            updatedAt = nowIso,
          )
        } else {
          variant.copy(state = SocialPostState.WITHHELD, updatedAt = nowIso)
        }
      }
    } else workingPost.variants
    // Channel states are rebuilt from the resulting variants, falling back to previous values for
    // publication id, permalink, schedule time and publish time.
    val updatedPost = workingPost.copy(
      state = SocialPostState.APPROVED,
      approval = approval,
      variants = updatedVariants,
      channelStates = updatedVariants.associate { variant ->
        val previous = workingPost.channelStates[variant.provider]
        variant.provider to SocialChannelPublicationState(
          provider = variant.provider,
          channelId = variant.channelId,
          externalPublicationId = variant.externalPublicationId ?: previous?.externalPublicationId,
          externalPermalink = previous?.externalPermalink,
          status = variant.state,
          scheduledAt = variant.schedule?.scheduledAt ?: previous?.scheduledAt,
          publishedAt = variant.publishedAt ?: previous?.publishedAt,
          failureCategory = variant.failureCategory,
          failureReason = variant.failureReason,
          retryCount = variant.retryCount,
          metricsState = variant.metricsState,
          idempotencyKey = variant.idempotencyKey,
        )
      },
      updatedAt = nowIso,
    )
    val audit = buildAuditEvent(cleanTenant, actorId, postId, "SOCIAL_POST_APPROVED", "APPROVED", request.notes)
    val next = refreshed.copy(
      posts = refreshed.posts.map { if (it.postId == postId) updatedPost else it },
      auditTrail = listOf(audit) + refreshed.auditTrail,
      updatedAt = nowIso,
    )
    saveAggregate(cleanTenant, next)
    return toPlatformState(next)
  }

    // Decides one channel variant. Approval requires claims parity first, then a passing quality
    // evaluation and verified asset rights; a failed check throws IllegalStateException from
    // check(). Withholding needs no checks and cancels the variant's schedule. An approved
    // LinkedIn variant can also approve the master post.
    fun approveOrWithholdChannelVariant(
        tenantId: String,
        actorId: String,
        postId: String,
        provider: SocialProviderType,
        decision: String = "APPROVE",
        notes: String = ""
    ): EzraSocialPlatformState {
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        val post = ensurePostHasMultichannelVariants(
            tenantId = cleanTenant,
            post = requireTenantPost(agg, cleanTenant, postId),
            channels = agg.channels,
            accounts = agg.accounts,
            assets = agg.assets
        )
        val targetVariant = post.variants.firstOrNull { it.provider == provider }
            ?: throw IllegalArgumentException("Channel variant for $provider not found on post $postId")
        val now = clock().toString()
        // Locale.ROOT keeps upper-casing independent of the default locale.
        val normDecision = decision.trim().uppercase(Locale.ROOT)

        // Any decision other than WITHHOLD or REJECT is treated as approval, as in
        // approveOrWithholdPost.
        val updatedVariant = if (normDecision != "WITHHOLD" && normDecision != "REJECT") {
            check(targetVariant.factualClaimsMatchMaster) {
                "Cannot approve $provider variant on post $postId: factual claims or evidenceRefs diverge from master post."
            }
            check(targetVariant.qualityEvaluation.passed && targetVariant.assetRightsVerified) {
                "Cannot approve $provider variant on post $postId: quality or asset gate failed (" +
                    targetVariant.qualityEvaluation.blockingReasons.joinToString("; ") + ")."
            }
            // Positional arguments: approvalId, postId, tenantId, provider, scope, status,
            // actorId, notes, decidedAt. The id embeds the provider in lower case, e.g.
            // 'sappr-facebook-' plus eight UUID characters.
            val approval = SocialApproval(
                "sappr-${provider.name.lowercase()}-${UUID.randomUUID().toString().take(8)}",
                postId,
                cleanTenant,
                provider,
                "CHANNEL_VARIANT",
                "APPROVED",
                actorId,
                sanitizeCopy(notes),
                now
            )
            targetVariant.copy(state = SocialPostState.APPROVED, approval = approval, updatedAt = now)
        } else {
            val approval = SocialApproval(
                "sappr-${provider.name.lowercase()}-${UUID.randomUUID().toString().take(8)}",
                postId,
                cleanTenant,
                provider,
                "CHANNEL_VARIANT",
                "WITHHELD",
                actorId,
                sanitizeCopy(notes),
                now
            )
            // Withholding also cancels any pending schedule of the variant.
            targetVariant.copy(
                state = SocialPostState.WITHHELD,
                approval = approval,
                schedule = targetVariant.schedule?.copy(status = "CANCELLED"),
                updatedAt = now
            )
        }

        val updatedVariants = post.variants.map { if (it.provider == provider) updatedVariant else it }
        // Only this provider's channel state is rewritten. scheduledAt and publishedAt come from
        // the variant alone, so a withheld variant whose schedule was cancelled still shows its
        // planned time.
        val updatedChannelStates = post.channelStates.toMutableMap().apply {
            val prev = this[provider]
            this[provider] = SocialChannelPublicationState(
                provider = provider,
                channelId = updatedVariant.channelId,
                externalPublicationId = updatedVariant.externalPublicationId ?: prev?.externalPublicationId,
                externalPermalink = prev?.externalPermalink,
                status = updatedVariant.state,
                scheduledAt = updatedVariant.schedule?.scheduledAt,
                publishedAt = updatedVariant.publishedAt,
                failureCategory = updatedVariant.failureCategory,
                failureReason = updatedVariant.failureReason,
                retryCount = updatedVariant.retryCount,
                metricsState = updatedVariant.metricsState,
                idempotencyKey = updatedVariant.idempotencyKey
            )
        }

        // An approved LinkedIn variant fills in the master approval when the post has none yet.
        val masterApproval =
            if (provider == SocialProviderType.LINKEDIN && updatedVariant.approval?.status == "APPROVED") {
                post.approval ?: updatedVariant.approval
            } else {
                post.approval
            }
        // An approved LinkedIn variant promotes a draft or pending master post to APPROVED.
        val masterState =
            if (provider == SocialProviderType.LINKEDIN && updatedVariant.state == SocialPostState.APPROVED) {
                // Posts already further along, such as SCHEDULED or PUBLISHED, keep their state;
                // only a draft or a post awaiting approval is promoted.
                if (post.state in setOf(SocialPostState.DRAFT, SocialPostState.READY_FOR_APPROVAL)) {
                    SocialPostState.APPROVED
                } else {
                    post.state
                }
            } else {
                post.state
            }

        val updatedPost = post.copy(
            state = masterState,
            approval = masterApproval,
            variants = updatedVariants,
            channelStates = updatedChannelStates,
            updatedAt = now
        )
        val audit = buildAuditEvent(
            tenantId = cleanTenant, actorId = actorId, entityId = "$postId:${provider.name}",
            action = if (updatedVariant.state == SocialPostState.APPROVED) "SOCIAL_CHANNEL_VARIANT_APPROVED"
            else "SOCIAL_CHANNEL_VARIANT_WITHHELD",
            result = updatedVariant.state.name,
            details = notes
        )
        val next = agg.copy(
            posts = agg.posts.map { if (it.postId == postId) updatedPost else it },
            auditTrail = listOf(audit) + agg.auditTrail,
            updatedAt = now
        )
        saveAggregate(cleanTenant, next)
        return toPlatformState(next)
    }

    // ---------- Scheduling ----------

    fun schedulePost(
        tenantId: String,
        actorId: String,
        postId: String,
        request: SocialSchedulePostRequest
    ): EzraSocialPlatformState {
        // If caller supplied per-channel schedules, delegate to the multi-channel path.
        if (request.channelSchedules.isNotEmpty()) {
            return scheduleMultiChannelPost(
                tenantId = tenantId,
                actorId = actorId,
                postId = postId,
                request = SocialMultiChannelScheduleRequest(
                    channelSchedules = request.channelSchedules,
                    timezone = request.timezone,
                    maxAttempts = request.maxAttempts
                )
            )
        }
        // If a specific non-LinkedIn provider is requested, use the multi-channel path.
        if (request.provider != null && request.provider != SocialProviderType.LINKEDIN) {
            return scheduleMultiChannelPost(
                tenantId = tenantId,
                actorId = actorId,
                postId = postId,
                request = SocialMultiChannelScheduleRequest(
                    channelSchedules = mapOf(request.provider to request.scheduledAt),
                    timezone = request.timezone,
                    maxAttempts = request.maxAttempts
                )
            )
        }
        // LinkedIn path: with no provider or provider LINKEDIN, the master post is scheduled and
        // the LinkedIn variant follows it.
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        val post = ensurePostHasMultichannelVariants(
            tenantId = cleanTenant,
            post = requireTenantPost(agg, cleanTenant, postId),
            channels = agg.channels,
            accounts = agg.accounts,
            assets = agg.assets
        )
        val now = clock().toString()
        // Throws IllegalArgumentException for text that is neither an ISO instant nor an ISO date.
        val scheduledInstant = parseScheduledInstant(request.scheduledAt)
        // component1() takes the validity flag from the pair returned by validateAssets; the asset
        // messages are not used here.
        val assetsOk = qualityGate.validateAssets(post.format, post.assetIds, agg.assets).component1()

        val approvalGranted = post.approval?.status == "APPROVED"

        // The state machine decides whether the post's state, quality, assets, mode, approval and
        // autonomy allow SCHEDULED; a refusal throws before any frequency check runs.
        SocialPostStateMachine.validateTransition(
            from = post.state,
            to = SocialPostState.SCHEDULED,
            qualityEvaluation = post.qualityEvaluation,
            assetsValid = assetsOk,
            publishMode = agg.founderControls.publishMode,
            founderApproved = approvalGranted,
            liveAutonomousAuthorised = agg.founderControls.liveAutonomousSocialPublishingEnabled
        )

        // Frequency limits are checked for LinkedIn only, at the requested time; the approved
        // variants swept in below are not checked on this path.
        val frequencyIssues = checkFrequencyPolicy(
            agg = agg,
            targetPostId = postId,
            candidateInstant = scheduledInstant,
            provider = SocialProviderType.LINKEDIN
        )
        // check() throws IllegalStateException listing every conflict found, joined with
        // semicolons.
        check(frequencyIssues.isEmpty()) {
            "Schedule rejected by frequency safety policy: ${frequencyIssues.joinToString("; ")}"
        }

        // Pauses do not reject the request: the schedule is stored with status PAUSED while the
        // post still becomes SCHEDULED.
        val shouldPauseSchedule = agg.founderControls.schedulePaused ||
            agg.founderControls.globalPause ||
            agg.founderControls.pausedCampaignIds.contains(post.campaignId)

        // scheduledAt is always the UTC instant string; timezone is kept alongside it and defaults
        // when blank. maxAttempts is clamped to 1..5, e.g. 8 stores 5 and 0 stores 1.
        val schedule = SocialSchedule(
            scheduleId = "ssched-${UUID.randomUUID().toString().take(10)}",
            postId = postId,
            tenantId = cleanTenant,
            provider = SocialProviderType.LINKEDIN,
            channelId = post.channelId,
            scheduledAt = scheduledInstant.toString(),
            timezone = request.timezone.ifBlank { "Pacific/Auckland" },
            maxAttempts = request.maxAttempts.coerceIn(1, 5),
            status = if (shouldPauseSchedule) "PAUSED" else "SCHEDULED"
        )

        // Retarget the LinkedIn variant, plus already-approved variants when no provider was requested.
        val updatedVariants = post.variants.map { v ->
            val isTargetProvider =
                v.provider == SocialProviderType.LINKEDIN ||
                (request.provider == null && v.approval?.status == "APPROVED")
            // Each retargeted variant gets a copy of the schedule with its own id, provider and
            // channel; other variants are returned unchanged.
            if (!isTargetProvider) return@map v
            val chSchedule = schedule.copy(
                scheduleId = "ssched-${v.provider.name.lowercase()}-${UUID.randomUUID().toString().take(8)}",
                provider = v.provider,
                channelId = v.channelId
            )
            v.copy(state = SocialPostState.SCHEDULED, schedule = chSchedule, updatedAt = now)
        }
        // Channel states are rebuilt for every variant, so untouched variants also get scheduledAt
        // and publishedAt rewritten from their own fields.
        val updatedChannelStates = updatedVariants.associate { v ->
            val prev = post.channelStates[v.provider]
            v.provider to SocialChannelPublicationState(
                provider = v.provider,
                channelId = v.channelId,
                externalPublicationId = v.externalPublicationId ?: prev?.externalPublicationId,
                externalPermalink = prev?.externalPermalink,
                status = v.state,
                scheduledAt = v.schedule?.scheduledAt,
                publishedAt = v.publishedAt,
                failureCategory = v.failureCategory,
                failureReason = v.failureReason,
                retryCount = v.retryCount,
                metricsState = v.metricsState,
                idempotencyKey = v.idempotencyKey
            )
        }
        val updatedPost = post.copy(
            state = SocialPostState.SCHEDULED,
            schedule = schedule,
            variants = updatedVariants,
            channelStates = updatedChannelStates,
            updatedAt = now
        )
        val audit = buildAuditEvent(
            tenantId = cleanTenant, actorId = actorId, entityId = postId,
            action = "SOCIAL_POST_SCHEDULED", result = schedule.status,
            details = "scheduledAt=${schedule.scheduledAt} (${schedule.timezone})"
        )
        val next = agg.copy(
            posts = agg.posts.map { if (it.postId == postId) updatedPost else it },
            auditTrail = listOf(audit) + agg.auditTrail,
            updatedAt = now
        )
        saveAggregate(cleanTenant, next)
        return toPlatformState(next)
    }

    // Schedules several channel variants at once. Every requested provider is validated inside the
    // mapValues pass before any variant changes, so one failing provider rejects the whole
    // request. Approval may come from the variant itself or from a master approval scoped
    // ALL_CHANNELS; AUTO_PUBLISH needs neither.
    fun scheduleMultiChannelPost(
        tenantId: String,
        actorId: String,
        postId: String,
        request: SocialMultiChannelScheduleRequest,
    ): EzraSocialPlatformState {
        val cleanTenant = requireValidTenant(tenantId)
        if (request.channelSchedules.isEmpty()) {
            throw IllegalArgumentException("At least one channel schedule is required")
        }

        val agg = getOrSeedAggregate(cleanTenant)
        val post = ensurePostHasMultichannelVariants(cleanTenant, requireTenantPost(agg, cleanTenant, postId), agg.channels, agg.accounts, agg.assets)

        val nowIso = clock().toString()
        // Pause is judged once for the whole request; paused schedules are stored with status
        // PAUSED rather than rejected.
        val paused = agg.founderControls.schedulePaused || agg.founderControls.globalPause ||
            agg.founderControls.pausedCampaignIds.contains(post.campaignId)

        val parsedSchedules = request.channelSchedules.mapValues { (provider, rawTs) ->
            val inst = parseScheduledInstant(rawTs)

            // Frequency is checked against other posts only, because checkFrequencyPolicy skips
            // the target post; two channels of this post at the same time never conflict with each
            // other.
            val freqIssues = checkFrequencyPolicy(agg, postId, inst, provider)
            if (freqIssues.isNotEmpty()) {
                throw IllegalStateException("Schedule for $provider rejected by frequency safety policy: " + freqIssues.joinToString("; "))
            }

            val variant = post.variants.firstOrNull { it.provider == provider }
                ?: throw IllegalArgumentException("Variant for $provider not found on post $postId")

            val chCtrl = agg.founderControls.perChannelControls[provider]
            // A channel's own publishMode wins over the global mode.
            val mode = chCtrl?.publishMode ?: agg.founderControls.publishMode

            val approval = variant.approval
            val isApproved = if (approval?.status == "APPROVED") {
                true
            } else {
                post.approval?.status == "APPROVED" && post.approval?.scope == "ALL_CHANNELS"
            }

            // Check order per provider: frequency, variant existence, mode, approval, then
            // quality, claims and assets; the first failure throws and nothing is saved.
            if (mode == SocialPublishMode.DRAFT_ONLY) {
                throw IllegalStateException("Cannot schedule $provider variant while publishMode is DRAFT_ONLY.")
            }
            if (mode == SocialPublishMode.APPROVAL_REQUIRED && !isApproved) {
                throw IllegalStateException("Cannot schedule $provider variant on post $postId before variant approval.")
            }
            if (!variant.qualityEvaluation.passed || !variant.factualClaimsMatchMaster || !variant.assetRightsVerified) {
                throw IllegalStateException("Cannot schedule $provider variant on post $postId because quality/claims/asset gate did not pass.")
            }

            inst
        }

        val updatedVariants = post.variants.map { variant ->
            val scheduledInstant = parsedSchedules[variant.provider]
            // Variants not named in the request and variants already PUBLISHED keep their schedule
            // and state.
            if (scheduledInstant != null && variant.state != SocialPostState.PUBLISHED) {
                val nextSchedule = SocialSchedule(
                    scheduleId = "ssched-${variant.provider.name.lowercase()}-${UUID.randomUUID().toString().take(8)}",
                    postId = postId,
                    tenantId = cleanTenant,
                    provider = variant.provider,
                    channelId = variant.channelId,
                    scheduledAt = scheduledInstant.toString(),
                    timezone = request.timezone.ifBlank { "Pacific/Auckland" },
                    maxAttempts = request.maxAttempts.coerceIn(1, 5),
                    status = if (paused) "PAUSED" else "SCHEDULED",
                )
                variant.copy(
                    state = SocialPostState.SCHEDULED,
                    schedule = nextSchedule,
                    updatedAt = nowIso,
                )
            } else {
                variant
            }
        }

        val updatedChannelStates = updatedVariants.associate { variant ->
            variant.provider to SocialChannelPublicationState(
                provider = variant.provider,
                channelId = variant.channelId,
                externalPublicationId = variant.externalPublicationId ?: post.channelStates[variant.provider]?.externalPublicationId,
                externalPermalink = post.channelStates[variant.provider]?.externalPermalink,
                status = variant.state,
                scheduledAt = variant.schedule?.scheduledAt,
                publishedAt = variant.publishedAt,
                failureCategory = variant.failureCategory,
                failureReason = variant.failureReason,
                retryCount = variant.retryCount,
                metricsState = variant.metricsState,
                idempotencyKey = variant.idempotencyKey,
            )
        }

        // LinkedIn's schedule leads; otherwise the earliest channel schedule, then the post's own.
        val primarySchedule = updatedVariants.firstOrNull { it.provider == SocialProviderType.LINKEDIN }?.schedule
            ?: updatedVariants.mapNotNull { it.schedule }.minByOrNull { it.scheduledAt }
            ?: post.schedule

        // The master post becomes SCHEDULED unless it was already PUBLISHED, which it keeps.
        val updatedPost = post.copy(
            state = if (post.state == SocialPostState.PUBLISHED) SocialPostState.PUBLISHED else SocialPostState.SCHEDULED,
            schedule = primarySchedule,
            variants = updatedVariants,
            channelStates = updatedChannelStates,
            updatedAt = nowIso,
        )

        // Details list each provider with its UTC instant, then the request timezone in
        // parentheses.
        val auditEvent = buildAuditEvent(
            tenantId = cleanTenant,
            actorId = actorId,
            entityId = postId,
            action = "SOCIAL_MULTICHANNEL_POST_SCHEDULED",
            result = if (paused) "PAUSED" else "SCHEDULED",
            details = parsedSchedules.entries.joinToString(", ") { (provider, instant) -> "${provider}=${instant}" } + " (${request.timezone})"
        )

        val next = agg.copy(
            posts = agg.posts.map { if (it.postId == postId) updatedPost else it },
            auditTrail = listOf(auditEvent) + agg.auditTrail,
            updatedAt = nowIso
        )
        saveAggregate(cleanTenant, next)
        return toPlatformState(next)
    }

    // Cancels every non-published variant and the master post, clearing claim locks and recording
    // the sanitised reason on each schedule. A post whose master is PUBLISHED cannot be cancelled;
    // a partly published post keeps its published variants unchanged.
    fun cancelScheduledPost(
        tenantId: String,
        actorId: String,
        postId: String,
        reason: String = "Cancelled by operator",
    ): EzraSocialPlatformState {
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        val post = ensurePostHasMultichannelVariants(cleanTenant, requireTenantPost(agg, cleanTenant, postId), agg.channels, agg.accounts, agg.assets)

        if (post.state == SocialPostState.PUBLISHED) {
            throw IllegalStateException("Cannot cancel post $postId because it is already PUBLISHED.")
        }

        val nowIso = clock().toString()

        val updatedVariants = post.variants.map { variant ->
            if (variant.state == SocialPostState.PUBLISHED) return@map variant
            variant.copy(
                state = SocialPostState.CANCELLED,
                schedule = variant.schedule?.copy(
                    claimLockId = null,
                    claimLockedAt = null,
                    status = "CANCELLED",
                    lastFailureReason = sanitizeCopy(reason),
                ),
                updatedAt = nowIso
            )
        }

        // Channel states are rebuilt for all variants with scheduledAt cleared, so the calendar no
        // longer places cancelled channels by schedule time.
        val updatedChannelStates = updatedVariants.associate { variant ->
            variant.provider to SocialChannelPublicationState(
                provider = variant.provider,
                channelId = variant.channelId,
                externalPublicationId = variant.externalPublicationId,
                status = variant.state,
                scheduledAt = null,
                publishedAt = variant.publishedAt,
                failureCategory = variant.failureCategory,
                failureReason = variant.failureReason,
                retryCount = variant.retryCount,
                metricsState = variant.metricsState,
                idempotencyKey = variant.idempotencyKey,
            )
        }

        val updatedPost = post.copy(
            state = SocialPostState.CANCELLED,
            schedule = post.schedule?.copy(
                claimLockId = null,
                claimLockedAt = null,
                status = "CANCELLED",
                lastFailureReason = sanitizeCopy(reason),
            ),
            variants = updatedVariants,
            channelStates = updatedChannelStates,
            updatedAt = nowIso,
        )

        val auditEvent = buildAuditEvent(cleanTenant, actorId, postId, "SOCIAL_POST_CANCELLED", "CANCELLED", sanitizeCopy(reason))
        val next = agg.copy(
            posts = agg.posts.map { if (it.postId == postId) updatedPost else it },
            auditTrail = listOf(auditEvent) + agg.auditTrail,
            updatedAt = nowIso
        )
        saveAggregate(cleanTenant, next)
        return toPlatformState(next)
    }

    // Runs every publish gate for one provider without any live network call and returns the
    // verdict. The run is also saved: in the dry-run list, in the audit trail, and as the
    // variant's publication record (and the master's for LinkedIn) unless a PUBLISHED record is
    // already there. Post and variant states do not change.
    fun executePublishDryRun(
        tenantId: String,
        actorId: String,
        postId: String,
        provider: SocialProviderType,
    ): SocialPublishDryRunResult {
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        var post = ensurePostHasMultichannelVariants(
            tenantId = cleanTenant,
            post = requireTenantPost(agg, cleanTenant, postId),
            channels = agg.channels,
            accounts = agg.accounts,
            assets = agg.assets,
        )
        val nowIso = clock().toString()

        // Resolve content fields from multichannel variant if available for the given provider.
        val variant = post.variants.find { it.provider == provider }
        // Scalar fields fall back to the master only when no variant exists; the list fields below
        // also fall back when the variant's list is empty.
        val effectiveFormat = variant?.format ?: post.format
        val effectiveTitle = variant?.title ?: post.title
        val effectiveHook = variant?.hook ?: post.hook
        val effectiveBody = variant?.body ?: post.body
        val effectiveTargetUrl = variant?.targetUrl ?: post.targetUrl
        val effectiveAssetIds = variant?.assetIds?.takeIf { it.isNotEmpty() } ?: post.assetIds
        val effectiveClaims = variant?.claims?.takeIf { it.isNotEmpty() } ?: post.claims
        val effectiveEvidenceRefs = variant?.evidenceRefs?.takeIf { it.isNotEmpty() } ?: post.evidenceRefs
        // LinkedIn uses the master key, matching publishPost; other channels use the variant key,
        // or compute one the same way ensurePostHasMultichannelVariants would.
        val effectiveIdempotencyKey = if (provider == SocialProviderType.LINKEDIN) {
            post.idempotencyKey
        } else {
            variant?.idempotencyKey ?: computeChannelIdempotencyKey(
                tenantId = cleanTenant,
                postId = postId,
                provider = provider,
                version = post.currentVersion,
                title = effectiveTitle,
                body = effectiveBody
            )
        }
        val effectiveChannelId = variant?.channelId ?: agg.channels.find { it.provider == provider }?.channelId ?: post.channelId

        // 1. Validate post content (character count limits differ per provider).
        val maxLen = when (provider) {
            SocialProviderType.LINKEDIN -> 3000
            SocialProviderType.FACEBOOK -> 63206
            SocialProviderType.INSTAGRAM -> 2200
            else -> 3000
        }
        // Example: a 2500-character body passes on LinkedIn and Facebook but fails content
        // validation on Instagram. The title is only checked for being non-blank.
        val contentValid = effectiveTitle.isNotBlank() && effectiveBody.isNotBlank() && effectiveBody.length <= maxLen

        // 2. Content Quality Gate Scoring.
        val qualityEvaluation = if (variant != null) {
            // With a variant, scoring includes claims parity with the master and the channel's
            // assets; without one, the master evaluation is used.
            qualityGate.evaluateChannelVariant(
                provider = provider,
                format = effectiveFormat,
                title = effectiveTitle,
                hook = effectiveHook,
                body = effectiveBody,
                targetUrl = effectiveTargetUrl,
                masterClaims = post.claims,
                masterEvidenceRefs = post.evidenceRefs,
                variantClaims = effectiveClaims,
                variantEvidenceRefs = effectiveEvidenceRefs,
                assetIds = effectiveAssetIds,
                tenantAssets = agg.assets,
            )
        } else {
            qualityGate.evaluatePost(
                title = effectiveTitle,
                hook = effectiveHook,
                body = effectiveBody,
                targetUrl = effectiveTargetUrl,
                claims = effectiveClaims,
                evidenceRefs = effectiveEvidenceRefs,
            )
        }

        // 3. Media Asset Validation.
        val (baseAssetsValid, baseAssetIssues) = qualityGate.validateAssets(effectiveFormat, effectiveAssetIds, agg.assets)
        // Meta channels add connector-specific media and format requirements; issues from both
        // checks are merged and de-duplicated, and either source failing fails the asset gate.
        val formatIssues = when (provider) {
            SocialProviderType.FACEBOOK, SocialProviderType.INSTAGRAM -> facebookConnector.validateChannelRequirements(
                channel = provider,
                post = post,
                variant = variant,
                assets = agg.assets
            )
            else -> emptyList()
        }
        val formatValid = formatIssues.isEmpty()
        val assetIssues = (baseAssetIssues + formatIssues).distinct()
        val assetsValid = baseAssetsValid && formatValid

        // 4. Authority Mode & Policy Enforcement.
        val channelControl = agg.founderControls.perChannelControls[provider]
        val authorityMode = channelControl?.publishMode ?: agg.founderControls.publishMode
        val variantApprovalStatus = variant?.approval?.status
        val isVariantApproved = variantApprovalStatus == "APPROVED" || (provider == SocialProviderType.LINKEDIN && post.approval?.status == "APPROVED") || (post.approval?.status == "APPROVED" && post.approval?.scope == "ALL_CHANNELS")
        // The when has no else, so these are all the SocialPublishMode entries. DRAFT_ONLY never
        // passes; APPROVAL_REQUIRED needs a variant approval, a master approval for LinkedIn, or a
        // master ALL_CHANNELS approval; AUTO_PUBLISH also passes with live autonomy or the
        // channel's autoPublishAuthority.
        val authorityValid = when (authorityMode) {
            SocialPublishMode.DRAFT_ONLY -> false
            SocialPublishMode.APPROVAL_REQUIRED -> isVariantApproved
            SocialPublishMode.AUTO_PUBLISH -> isVariantApproved || agg.founderControls.liveAutonomousSocialPublishingEnabled || channelControl?.autoPublishAuthority == true
        }

        // 5. Frequency & Distribution Cadence Policy.
        val frequencyIssues = checkFrequencyPolicy(agg, postId, clock(), provider)
        // Frequency is judged at the current time, not at the post's schedule. A missing
        // per-channel control counts as enabled, and campaign pauses here use only the global
        // list.
        val channelEnabled = agg.founderControls.channelEnabled && (channelControl?.enabled ?: true) && !agg.founderControls.globalPause && !agg.founderControls.schedulePaused && !agg.founderControls.pausedCampaignIds.contains(post.campaignId)
        val frequencyValid = frequencyIssues.isEmpty() && channelEnabled

        // 6. Provider connection status.
        val linkedInStatus = connector.connectionStatus(cleanTenant, agg.providerConfig)
        val metaStatus = facebookConnector.metaConnectionStatus(cleanTenant, agg.metaProviderConfig)

        // 7. Build the provider request payload.
        val linkedInPayload = when (provider) {
            // The variable holds the payload for whichever provider was asked, despite its name;
            // both payload fields of the result get the same value.
            SocialProviderType.LINKEDIN -> connector.buildRestPostPayload(post, linkedInStatus.organizationUrn, agg.assets)
            SocialProviderType.FACEBOOK -> facebookConnector.buildChannelGraphPayload(SocialProviderType.FACEBOOK, post, variant, metaStatus, agg.assets, effectiveIdempotencyKey)
            SocialProviderType.INSTAGRAM -> instagramConnector.buildChannelGraphPayload(SocialProviderType.INSTAGRAM, post, variant, metaStatus, agg.assets, effectiveIdempotencyKey)
            else -> connector.buildRestPostPayload(post, linkedInStatus.organizationUrn, agg.assets)
        }

        // Resolve meta readiness if provider is Facebook/ Instagram.
        val metaRead = when (provider) {
            SocialProviderType.FACEBOOK -> metaStatus.facebookReadiness
            SocialProviderType.INSTAGRAM -> metaStatus.instagramReadiness
            else -> null
        }

        // Map Meta readiness onto the shared readiness scale.
        val providerReadiness = when (provider) {
            SocialProviderType.LINKEDIN -> linkedInStatus.scopeReadiness
            // Meta readiness is mapped onto the LinkedIn scale. Example:
            // INSTAGRAM_ACCOUNT_NOT_LINKED reports as ORG_ADMIN_REQUIRED, and any Meta state not
            // listed becomes NO_SCOPES.
            SocialProviderType.FACEBOOK, SocialProviderType.INSTAGRAM -> when (metaRead) {
                MetaScopeReadiness.READY -> LinkedInScopeReadiness.READY
                MetaScopeReadiness.NOT_AUTHENTICATED -> LinkedInScopeReadiness.NOT_AUTHENTICATED
                MetaScopeReadiness.TOKEN_EXPIRED -> LinkedInScopeReadiness.TOKEN_EXPIRED
                MetaScopeReadiness.PAGE_ADMIN_REQUIRED,
                MetaScopeReadiness.INSTAGRAM_ACCOUNT_NOT_LINKED -> LinkedInScopeReadiness.ORG_ADMIN_REQUIRED
                else -> LinkedInScopeReadiness.NO_SCOPES
            }
            else -> linkedInStatus.scopeReadiness
        }

        // Each check is a 'NAME=value' string. FACTUAL_CLAIMS_MATCH_MASTER reads true when there
        // is no variant, and LIVE_NETWORK_CALLED is always false.
        val evidenceChecks = mutableListOf<String>().apply {
            add("PROVIDER=${provider.name}")
            add("CONTENT_VALIDATION=${if (contentValid) "PASS" else "FAIL"}")
            add("QUALITY_GATE=${qualityEvaluation.qualityResult} (score=${qualityEvaluation.score})")
            add("FACTUAL_CLAIMS_MATCH_MASTER=${variant?.factualClaimsMatchMaster ?: true}")
            add("ASSET_VALIDATION=${if (assetsValid) "PASS" else "FAIL"}")
            add("AUTHORITY_MODE=$authorityMode (${if (authorityValid) "PASS" else "AWAITING_APPROVAL"})")
            add("FREQUENCY_POLICY=${if (frequencyValid) "PASS" else "HOLD"}")
            add("IDEMPOTENCY_KEY=${effectiveIdempotencyKey}")
            if (metaRead != null) add("META_SCOPE_READINESS=$metaRead") else add("PROVIDER_SCOPE_READINESS=${linkedInStatus.scopeReadiness}")
            add("LIVE_NETWORK_CALLED=false")
        }

        // Blocking reasons collect every failed gate rather than stopping at the first, so one dry
        // run shows all the work left.
        val blockingReasons = mutableListOf<String>()
        if (!contentValid) blockingReasons.add("Content title/body missing or exceeds $maxLen characters.")
        blockingReasons.addAll(qualityEvaluation.blockingReasons)
        blockingReasons.addAll(assetIssues)
        if (!authorityValid) blockingReasons.add("Publish authority ($authorityMode) requires explicit founder approval for ${provider.name}.")
        blockingReasons.addAll(frequencyIssues)
        if (!channelEnabled) blockingReasons.add("Channel ${provider.name} or global schedule is currently paused/disabled in Founder Controls.")

        // Provider readiness adds a blocking reason but is left out of wouldPublishIfProviderReady
        // below.
        when (provider) {
            SocialProviderType.LINKEDIN -> if (linkedInStatus.scopeReadiness != LinkedInScopeReadiness.READY) blockingReasons.add("External LinkedIn gate: scopeReadiness=${linkedInStatus.scopeReadiness} (requires w_organization_social on ${linkedInStatus.organizationUrn}).")
            SocialProviderType.FACEBOOK -> if (metaStatus.facebookReadiness != MetaScopeReadiness.READY) blockingReasons.add("External Meta Facebook gate: facebookReadiness=${metaStatus.facebookReadiness} (requires pages_manage_posts, pages_read_engagement and verified Page Admin on ${metaStatus.facebookPageId}).")
            SocialProviderType.INSTAGRAM -> if (metaStatus.instagramReadiness != MetaScopeReadiness.READY) blockingReasons.add("External Meta Instagram gate: instagramReadiness=${metaStatus.instagramReadiness} (requires instagram_basic, instagram_content_publish and linked Instagram Business account on ${metaStatus.instagramAccountId}).")
            else -> {}
        }

        // Example: content, quality, assets, authority and frequency pass while LinkedIn scopes
        // are missing; wouldPublish is true, yet blockingGates still lists the LinkedIn gate.
        val wouldPublishIfProviderReady = contentValid && qualityEvaluation.passed && assetsValid && authorityValid && frequencyValid

        val result = SocialPublishDryRunResult(
            dryRunId = "sdry-${provider.name.lowercase()}-${UUID.randomUUID().toString().take(8)}",
            postId = postId,
            tenantId = cleanTenant,
            channelId = effectiveChannelId,
            provider = provider,
            idempotencyKey = effectiveIdempotencyKey,
            contentValidationPassed = contentValid,
            qualityValidationPassed = qualityEvaluation.passed,
            assetValidationPassed = assetsValid,
            authorityValidationPassed = authorityValid,
            frequencyLimitPassed = frequencyValid,
            providerReadinessState = providerReadiness,
            metaReadinessState = metaRead,
            wouldPublishLiveIfProviderReady = wouldPublishIfProviderReady,
            linkedInRestPayloadJson = linkedInPayload,
            providerPayloadJson = linkedInPayload,
            validationChecks = evidenceChecks,
            blockingGates = blockingReasons,
            liveNetworkCalled = false,
            executedAt = nowIso
        )

        // 8. Record the dry run on the post or variant, in the dry-run list and in the audit trail.
        val dryRunPublication = SocialPublication(
            publicationId = result.dryRunId,
            postId = postId,
            tenantId = cleanTenant,
            provider = provider,
            channelId = effectiveChannelId,
            idempotencyKey = effectiveIdempotencyKey,
            status = "DRY_RUN",
            mode = if (wouldPublishIfProviderReady) "DRY_RUN_VALIDATED" else "DRY_RUN_BLOCKED",
            requestPayloadPreview = linkedInPayload
        )

        // A variant that already holds a PUBLISHED publication keeps it; otherwise the dry-run
        // record replaces whatever publication it had.
        val updatedVariants = post.variants.map { v ->
            if (v.provider == provider) {
                v.copy(
                    publication = v.publication?.takeIf { it.status == "PUBLISHED" } ?: dryRunPublication,
                    updatedAt = nowIso
                )
            } else v
        }

        val updatedPublication = if (provider == SocialProviderType.LINKEDIN) {
            post.publication?.takeIf { it.status == "PUBLISHED" } ?: dryRunPublication
        } else {
            post.publication
        }

        post = post.copy(
            publication = updatedPublication,
            variants = updatedVariants,
            updatedAt = nowIso
        )

        val audit = buildAuditEvent(
            tenantId = cleanTenant,
            actorId = actorId,
            entityId = "$postId:${provider.name}",
            action = "SOCIAL_PUBLISH_DRY_RUN",
            result = if (wouldPublishIfProviderReady) "DRY_RUN_VALIDATED" else "DRY_RUN_BLOCKED",
            details = "provider=${provider.name}, idempotencyKey=${effectiveIdempotencyKey}, readiness=${metaRead ?: linkedInStatus.scopeReadiness}"
        )

        val updatedPosts = agg.posts.map { if (it.postId == postId) post else it }
        // dryRuns keeps the 100 newest results; the audit trail keeps every event.
        saveAggregate(
            cleanTenant,
            agg.copy(
                posts = updatedPosts,
                dryRuns = (listOf(result) + agg.dryRuns).take(100),
                auditTrail = listOf(audit) + agg.auditTrail,
                updatedAt = nowIso,
            ),
        )
        // Returns the dry-run result itself, not the platform state.
        return result
    }

    // Publishes the LinkedIn master post live. @Synchronized locks this service instance, so
    // publishPost, publishChannelVariant and recoverStuckSchedulesOnRestart do not overlap within
    // one instance; the monitor is reentrant, so the two publish methods can delegate to each
    // other. Other mutating methods are not synchronized. Guard order: unknown outcome, already
    // published, duplicate key elsewhere, claim lock, state machine, channel controls, frequency.
    @Synchronized
    fun publishPost(
        tenantId: String,
        actorId: String,
        postId: String,
        founderLivePublishAuthorised: Boolean,
        provider: SocialProviderType? = null,
    ): EzraSocialPlatformState {
        // Facebook and Instagram go to publishChannelVariant; null or LINKEDIN stay here.
        if (provider != null && provider != SocialProviderType.LINKEDIN) {
            return publishChannelVariant(tenantId, actorId, postId, provider, founderLivePublishAuthorised)
        }
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        val post = ensurePostHasMultichannelVariants(cleanTenant, requireTenantPost(agg, cleanTenant, postId), agg.channels, agg.accounts, agg.assets)
        val nowIso = clock().toString()

        // ─── IDEMPOTENCY GUARD & CONCURRENCY SAFETY ───
        // ── Unknown publication-outcome guard ──
        // When a connector has already contacted the provider but failed to confirm
        // the outcome locally (e.g. process restart mid-flight), block automatic
        // retry. The operator must reconcile with the provider before proceeding.
        if (post.lastFailureCategory == SocialFailureCategory.PUBLICATION_UNCONFIRMED) {
            throw IllegalStateException("Publication outcome is unknown. Reconcile with the provider before retrying post $postId.")
        }
        // Already published: nothing is sent. An IDEMPOTENT_SKIP audit event is saved and the
        // current state returned, so a repeated call is harmless.
        if (post.state == SocialPostState.PUBLISHED && post.publication?.status == "PUBLISHED") {
            val audit = buildAuditEvent(cleanTenant, actorId, postId, "SOCIAL_PUBLISH_IDEMPOTENT_SKIP", "ALREADY_PUBLISHED", "idempotencyKey=${post.idempotencyKey}, externalUrn=${post.publication?.externalPostUrn}")
            val next = agg.copy(auditTrail = listOf(audit) + agg.auditTrail)
            saveAggregate(cleanTenant, next)
            return toPlatformState(next)
        }

        // Check for duplicate idempotency key across other posts in the aggregate
        val duplicateKeyPublished = agg.posts.find { it.postId != postId && it.idempotencyKey == post.idempotencyKey && it.state == SocialPostState.PUBLISHED && it.publication?.status == "PUBLISHED" }
        if (duplicateKeyPublished != null) {
            throw IllegalStateException("Idempotency guard prevented duplicate publication: idempotencyKey=${post.idempotencyKey} was already published by post ${duplicateKeyPublished.postId}.")
        }

        // A post still holding a claim lock in PUBLISHING is being published concurrently
        if (post.state == SocialPostState.PUBLISHING && post.schedule?.claimLockId != null) {
            throw IllegalStateException("Post $postId is currently locked in PUBLISHING state (claimLockId=${post.schedule?.claimLockId}); concurrent duplicate publication rejected.")
        }

        val assetsValid = qualityGate.validateAssets(post.format, post.assetIds, agg.assets).first
        val isApproved = post.approval?.status == "APPROVED"

        // Validate the transition to PUBLISHING
        SocialPostStateMachine.validateTransition(
            from = post.state,
            to = SocialPostState.PUBLISHING,
            qualityEvaluation = post.qualityEvaluation,
            assetsValid = assetsValid,
            publishMode = agg.founderControls.publishMode,
            founderApproved = isApproved,
            liveAutonomousAuthorised = agg.founderControls.liveAutonomousSocialPublishingEnabled
        )

        // Control guardrails for LinkedIn Channel
        val liCtrl = agg.founderControls.perChannelControls[SocialProviderType.LINKEDIN]
        // The LinkedIn control and global flags are checked here; campaign pauses are not checked
        // on this path.
        if (!agg.founderControls.channelEnabled || (liCtrl != null && !liCtrl.enabled) || agg.founderControls.globalPause) {
            throw IllegalStateException("Cannot publish post $postId: LinkedIn channel is currently disabled or paused in Founder Controls.")
        }

        // ── FREQUENCY GUARD ──
        val freqIssues = checkFrequencyPolicy(agg, postId, clock(), SocialProviderType.LINKEDIN)
        if (freqIssues.any()) {
            throw IllegalStateException("Cannot publish post $postId: ${freqIssues.joinToString("; ")}")
        }

        // ── Snapshot pre-publication state as unknown-outcome before contacting provider.
        // If the process crashes mid-flight, this _persisted_ state blocks auto-retry.
        val publishingPosts = agg.posts.map {
            if (it.postId != postId) it
            else it.copy(
                state = SocialPostState.PUBLISHING,
                lastFailureCategory = SocialFailureCategory.PUBLICATION_UNCONFIRMED,
                lastFailureMessage = "Provider request in progress. Reconcile before retrying after interruption.",
            )
        }
        // The in-flight marker is saved before the network call. If the call returns, the final
        // save below replaces it; if the process stops first, the stored PUBLICATION_UNCONFIRMED
        // category makes the guard at the top refuse automatic retries.
        saveAggregate(cleanTenant, agg.copy(posts = publishingPosts))

        // Attempt connector publication
        val outcome = connector.publishPost(cleanTenant, post, agg.providerConfig, agg.assets, post.idempotencyKey, founderLivePublishAuthorised)

        // The connector receives the master post, the idempotency key and the founder flag and
        // decides whether a live request is sent; the outcome carries success or a failure
        // category.
        val updatedPost: SocialPost
        if (outcome.success) {
            // This transition check runs after the provider call; if it throws, the PUBLISHING
            // snapshot saved above stays as the stored state.
            SocialPostStateMachine.validateTransition(
                from = SocialPostState.PUBLISHING,
                to = SocialPostState.PUBLISHED,
                qualityEvaluation = post.qualityEvaluation,
                assetsValid = assetsValid,
                publishMode = agg.founderControls.publishMode,
                founderApproved = isApproved,
                liveAutonomousAuthorised = agg.founderControls.liveAutonomousSocialPublishingEnabled
            )

            val publicationId = "spub-" + UUID.randomUUID().toString().take(10)
            // The provider's publish time is used when given, else the local timestamp.
            val publishedAt = outcome.publishedAt ?: nowIso
            val pub = SocialPublication(
                publicationId = publicationId,
                postId = postId,
                tenantId = cleanTenant,
                provider = SocialProviderType.LINKEDIN,
                channelId = post.channelId,
                idempotencyKey = post.idempotencyKey,
                mode = "LIVE",
                externalPostUrn = outcome.externalPostUrn,
                externalPermalink = outcome.externalPermalink,
                requestPayloadPreview = outcome.requestPayloadJson,
                responseCode = outcome.httpStatus,
                publishedAt = publishedAt,
                metricsState = agg.providerConfig.analyticsCapabilityState,
                status = "PUBLISHED",
            )

            // Only the LinkedIn variant changes: its claim lock is cleared, its schedule COMPLETED
            // and the publication attached.
            val updatedVariants = post.variants.map { v ->
                if (v.provider != SocialProviderType.LINKEDIN) v else {
                    val variantPublishedAt = outcome.publishedAt ?: nowIso
                    v.copy(
                        state = SocialPostState.PUBLISHED,
                        schedule = v.schedule?.copy(claimLockId = null, claimLockedAt = null, status = "COMPLETED"),
                        publication = pub,
                        externalPublicationId = outcome.externalPostUrn,
                        publishedAt = variantPublishedAt,
                        failureCategory = null,
                        failureReason = null,
                        metricsState = agg.providerConfig.analyticsCapabilityState,
                        updatedAt = nowIso,
                    )
                }
            }

            val updatedChannelStates = post.channelStates.toMutableMap().apply {
                put(SocialProviderType.LINKEDIN, SocialChannelPublicationState(SocialProviderType.LINKEDIN, post.channelId, outcome.externalPostUrn, outcome.externalPermalink, SocialPostState.PUBLISHED, post.schedule?.scheduledAt, publishedAt, null, null, post.schedule?.attemptCount ?: 0, agg.providerConfig.analyticsCapabilityState, post.idempotencyKey))
            }

            // Clearing lastFailureCategory removes the PUBLICATION_UNCONFIRMED marker that was
            // saved before the call.
            updatedPost = post.copy(
                state = SocialPostState.PUBLISHED,
                schedule = post.schedule?.copy(claimLockId = null, claimLockedAt = null, status = "COMPLETED"),
                publication = pub,
                variants = updatedVariants,
                channelStates = updatedChannelStates,
                lastFailureCategory = null,
                lastFailureMessage = null,
                updatedAt = nowIso,
            )
        } else {
            // attempts counts this failure: a schedule at attemptCount 0 gives 1. Without a
            // schedule, maxAttempts defaults to 3.
            val attempts = (post.schedule?.attemptCount ?: 0) + 1
            val maxAttempts = post.schedule?.maxAttempts ?: 3
            // Network, rate-limit and provider errors are retryable; any other category ends in
            // FAILED_TERMINAL at once.
            val isNetwork = outcome.failureCategory == SocialFailureCategory.NETWORK_FAILED || 
                            outcome.failureCategory == SocialFailureCategory.RATE_LIMITED || 
                            outcome.failureCategory == SocialFailureCategory.PROVIDER_ERROR
            
            // Example with maxAttempts 3: attempts 1 and 2 keep the outcome's category, attempt 3
            // becomes RETRY_EXHAUSTED.
            val finalFailureCategory = if (isNetwork && attempts >= maxAttempts) {
                SocialFailureCategory.RETRY_EXHAUSTED
            } else {
                outcome.failureCategory ?: SocialFailureCategory.PROVIDER_ERROR
            }

            // Backoff grows linearly: attempt 1 retries 15 minutes from now, attempt 2 after 30.
            // runDueSchedulerTick compares nextRetryAt for FAILED_RETRYABLE schedules.
            val nextRetryIso = if (isNetwork && attempts < maxAttempts) {
                clock().plus(15L * attempts, ChronoUnit.MINUTES).toString()
            } else null

            val updatedVariants = post.variants.map { v ->
                if (v.provider != SocialProviderType.LINKEDIN) v else {
                    v.copy(
                        state = SocialPostState.FAILED,
                        schedule = v.schedule?.copy(
                            claimLockId = null,
                            claimLockedAt = null,
                            attemptCount = attempts,
                            nextRetryAt = nextRetryIso,
                            lastFailureCategory = finalFailureCategory,
                            lastFailureReason = outcome.failureMessage,
                            status = if (nextRetryIso != null) "FAILED_RETRYABLE" else "FAILED_TERMINAL"
                        ),
                        failureCategory = finalFailureCategory,
                        failureReason = outcome.failureMessage,
                        retryCount = attempts,
                        updatedAt = nowIso,
                    )
                }
            }

            val updatedChannelStates = post.channelStates.toMutableMap().apply {
                put(
                    SocialProviderType.LINKEDIN,
                    SocialChannelPublicationState(
                        SocialProviderType.LINKEDIN,
                        post.channelId,
                        null,
                        status = SocialPostState.FAILED,
                        scheduledAt = post.schedule?.scheduledAt,
                        publishedAt = null,
                        failureCategory = finalFailureCategory,
                        failureReason = outcome.failureMessage,
                        retryCount = attempts,
                        metricsState = agg.providerConfig.analyticsCapabilityState,
                        idempotencyKey = post.idempotencyKey,
                    )
                )
            }

            // The master records the failure in its schedule and in lastFailureCategory, which
            // replaces the in-flight marker.
            updatedPost = post.copy(
                state = SocialPostState.FAILED,
                schedule = post.schedule?.copy(
                    claimLockId = null,
                    claimLockedAt = null,
                    attemptCount = attempts,
                    nextRetryAt = nextRetryIso,
                    lastFailureCategory = finalFailureCategory,
                    lastFailureReason = outcome.failureMessage,
                    status = if (nextRetryIso != null) "FAILED_RETRYABLE" else "FAILED_TERMINAL"
                ),
                variants = updatedVariants,
                channelStates = updatedChannelStates,
                lastFailureCategory = finalFailureCategory,
                lastFailureMessage = outcome.failureMessage,
                updatedAt = nowIso,
            )
        }

        // s3 is the audit action and s4 its result: the external URN on success, the failure
        // category otherwise.
        val s3 = if (outcome.success) "SOCIAL_POST_PUBLISHED_LIVE" else "SOCIAL_POST_PUBLISH_FAILED"
        val s4 = if (outcome.success) "PUBLISHED (${outcome.externalPostUrn})" else updatedPost.lastFailureCategory.toString()
        // Details carry the failure message, or the organization URN on success.
        val audit = buildAuditEvent(cleanTenant, actorId, postId, s3, s4, outcome.failureMessage ?: "Published to ${agg.providerConfig.organizationUrn}")
        // Built from the aggregate as stored after the provider call, so changes saved meanwhile
        // are kept, and the intermediate PUBLISHING snapshot saved earlier is replaced.
        val latest = getOrSeedAggregate(cleanTenant)
        val posts = latest.posts.map { if (it.postId == postId) updatedPost else it }
        val next = latest.copy(posts = posts, auditTrail = listOf(audit) + latest.auditTrail, updatedAt = nowIso)
        saveAggregate(cleanTenant, next)
        return toPlatformState(next)
    }

    // Publishes one Facebook or Instagram variant live; LinkedIn is sent to publishPost. It
    // follows publishPost's pattern of guards, an in-flight save, the provider call and a merge
    // into the reloaded aggregate. It also checks campaign pauses (global and per-channel), the
    // channel's publish mode and approval, and the variant's own quality, claims and asset flags.
    @Synchronized
    fun publishChannelVariant(
        tenantId: String,
        actorId: String,
        postId: String,
        provider: SocialProviderType,
        founderLivePublishAuthorised: Boolean,
    ): EzraSocialPlatformState {
        if (provider == SocialProviderType.LINKEDIN) {
            return publishPost(tenantId, actorId, postId, founderLivePublishAuthorised, null)
        }

        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        val post = ensurePostHasMultichannelVariants(
            cleanTenant,
            requireTenantPost(agg, cleanTenant, postId),
            agg.channels,
            agg.accounts,
            agg.assets,
        )

        val variant = post.variants.firstOrNull { it.provider == provider }
            ?: throw IllegalArgumentException("Variant for $provider not found on post $postId")

        // A variant left unconfirmed by an interrupted call or by restart recovery blocks further
        // attempts until reconciled.
        if (variant.failureCategory == SocialFailureCategory.PUBLICATION_UNCONFIRMED) {
            throw IllegalStateException(
                "Publication outcome is unknown. Reconcile with the provider before retrying $provider on post $postId.",
            )
        }

        val now = clock().toString()

        if (variant.state == SocialPostState.PUBLISHED) {
            val existingPublication = variant.publication
            // Only a variant that is PUBLISHED with a PUBLISHED publication record counts as done;
            // a PUBLISHED state without that record continues to the guards below.
            if (existingPublication != null && existingPublication.status == "PUBLISHED") {
                val audit = buildAuditEvent(
                    tenantId = cleanTenant,
                    actorId = actorId,
                    entityId = "$postId:${provider.name}",
                    action = "SOCIAL_CHANNEL_PUBLISH_IDEMPOTENT_SKIP",
                    result = "ALREADY_PUBLISHED",
                    details = "provider=${provider.name}, idempotencyKey=${variant.idempotencyKey}, externalId=${variant.externalPublicationId}",
                )
                val updatedAgg = agg.copy(auditTrail = listOf(audit) + agg.auditTrail)
                saveAggregate(cleanTenant, updatedAgg)
                return toPlatformState(updatedAgg)
            }
        }

        // Another post's PUBLISHED variant on the same provider with the same key blocks this
        // publish.
        val duplicateChannelPublished = agg.posts.any { p ->
            p.postId != postId && p.variants.any { v ->
                v.provider == provider &&
                    v.idempotencyKey == variant.idempotencyKey &&
                    v.state == SocialPostState.PUBLISHED
            }
        }
        if (duplicateChannelPublished) {
            throw IllegalStateException("Channel idempotency guard prevented duplicate ${provider.name} publication for key ${variant.idempotencyKey}.")
        }

        if (variant.state == SocialPostState.PUBLISHING && variant.schedule?.claimLockId != null) {
            throw IllegalStateException("Channel ${provider.name} on post $postId is currently locked in PUBLISHING state.")
        }

        val chControl = agg.founderControls.perChannelControls[provider]
        if (!agg.founderControls.channelEnabled ||
            (chControl != null && !chControl.enabled) ||
            agg.founderControls.globalPause
        ) {
            throw IllegalStateException("Cannot publish ${provider.name} variant on post $postId: channel or global control is disabled/paused.")
        }
        if (post.campaignId in agg.founderControls.pausedCampaignIds ||
            post.campaignId in (chControl?.pausedCampaignIds ?: emptyList())
        ) {
            throw IllegalStateException("Cannot publish ${provider.name} variant on post $postId: campaign ${post.campaignId} is paused.")
        }

        val publishMode = chControl?.publishMode ?: agg.founderControls.publishMode
        // Approval is the variant's own or a master approval scoped to ALL_CHANNELS; a MASTER_ONLY
        // approval does not count.
        val isApproved = variant.approval?.status == "APPROVED" ||
            (post.approval?.status == "APPROVED" && post.approval?.scope == "ALL_CHANNELS")

        if (publishMode == SocialPublishMode.DRAFT_ONLY) {
            throw IllegalStateException("Cannot publish ${provider.name} variant while publishMode is DRAFT_ONLY.")
        }
        if (publishMode == SocialPublishMode.APPROVAL_REQUIRED && !isApproved) {
            throw IllegalStateException("Cannot publish ${provider.name} variant on post $postId without channel approval.")
        }

        if (!variant.qualityEvaluation.passed || !variant.factualClaimsMatchMaster || !variant.assetRightsVerified) {
            throw IllegalStateException("Cannot publish ${provider.name} variant on post $postId: quality/claims/asset gate failed.")
        }

        val freqIssues = checkFrequencyPolicy(agg, postId, clock(), provider)
        if (freqIssues.isNotEmpty()) {
            throw IllegalStateException("Cannot publish ${provider.name} variant on post $postId: ${freqIssues.joinToString("; ")}")
        }

        // Meta status is refreshed for this call but not saved; facebookConnector supplies status
        // for both Meta channels.
        val status = facebookConnector.metaConnectionStatus(cleanTenant, agg.metaProviderConfig)
        // Instagram publishes through its own connector, Facebook through facebookConnector.
        val targetConnector = if (provider == SocialProviderType.INSTAGRAM) instagramConnector else facebookConnector

        // Mark the channel as in flight before calling the provider, so an interrupted request
        // is left as PUBLICATION_UNCONFIRMED and must be reconciled before a retry.
        val publishingPosts = agg.posts.map { p ->
            if (p.postId == postId) {
                p.copy(
                    variants = p.variants.map { v ->
                        if (v.provider == provider) {
                            v.copy(
                                state = SocialPostState.PUBLISHING,
                                failureCategory = SocialFailureCategory.PUBLICATION_UNCONFIRMED,
                                failureReason = "Provider request in progress. Reconcile before retrying after interruption.",
                            )
                        } else v
                    }
                )
            } else p
        }
        // This snapshot changes only the variant; the master post and its channel states stay as
        // stored.
        saveAggregate(cleanTenant, agg.copy(posts = publishingPosts))

        // founderAuthorised is true when the caller authorises, live autonomy is on, or the
        // channel has autoPublishAuthority.
        val result = targetConnector.publishChannelPost(
            tenantId = cleanTenant,
            channel = provider,
            post = post,
            variant = variant,
            metaConfig = status,
            assets = agg.assets,
            idempotencyKey = variant.idempotencyKey,
            founderAuthorised = founderLivePublishAuthorised || agg.founderControls.liveAutonomousSocialPublishingEnabled || chControl?.autoPublishAuthority == true,
        )

        // The metrics capability comes from the Meta status for the channel being published.
        val resolvedAnalyticsState = if (provider == SocialProviderType.INSTAGRAM) {
            status.instagramAnalyticsCapability
        } else {
            status.facebookAnalyticsCapability
        }

        val resolvedVariant = if (result.success) {
            val pub = SocialPublication(
                publicationId = "spub-${provider.name.lowercase()}-${UUID.randomUUID().toString().take(8)}",
                postId = postId,
                tenantId = cleanTenant,
                provider = provider,
                channelId = variant.channelId,
                idempotencyKey = variant.idempotencyKey,
                mode = "LIVE",
                externalPostUrn = result.externalPostUrn,
                externalPermalink = result.externalPermalink,
                requestPayloadPreview = result.requestPayloadJson,
                responseCode = result.httpStatus,
                publishedAt = result.publishedAt ?: now,
                metricsState = resolvedAnalyticsState,
                status = "PUBLISHED",
            )
            variant.copy(
                state = SocialPostState.PUBLISHED,
                schedule = variant.schedule?.copy(
                    claimLockId = null,
                    claimLockedAt = null,
                    status = "COMPLETED",
                ),
                publication = pub,
                externalPublicationId = result.externalPostUrn,
                publishedAt = result.publishedAt ?: now,
                failureCategory = null,
                failureReason = null,
                metricsState = resolvedAnalyticsState,
                updatedAt = now,
            )
        } else {
            // Attempts continue from the schedule's attemptCount, or from retryCount when there is
            // no schedule, so the count grows across failures either way. Example: retryCount 1
            // without a schedule gives attempt 2.
            val nextAttempt = (variant.schedule?.attemptCount ?: variant.retryCount) + 1
            val maxAttempts = variant.schedule?.maxAttempts ?: 3
            val isRetryable = result.failureCategory in setOf(
                SocialFailureCategory.NETWORK_FAILED,
                SocialFailureCategory.RATE_LIMITED,
                SocialFailureCategory.PROVIDER_ERROR,
            )
            val failureCat = if (isRetryable && nextAttempt >= maxAttempts) {
                SocialFailureCategory.RETRY_EXHAUSTED
            } else {
                result.failureCategory ?: SocialFailureCategory.PROVIDER_ERROR
            }
            // Retryable failures back off by 15 minutes per attempt.
            val nextRetry = if (isRetryable && nextAttempt < maxAttempts) {
                clock().plus(15L * nextAttempt, ChronoUnit.MINUTES).toString()
            } else null

            variant.copy(
                state = SocialPostState.FAILED,
                schedule = variant.schedule?.copy(
                    claimLockId = null,
                    claimLockedAt = null,
                    attemptCount = nextAttempt,
                    nextRetryAt = nextRetry,
                    lastFailureCategory = failureCat,
                    lastFailureReason = result.failureMessage,
                    status = if (nextRetry != null) "FAILED_RETRYABLE" else "FAILED_TERMINAL",
                ),
                failureCategory = failureCat,
                failureReason = result.failureMessage,
                retryCount = nextAttempt,
                metricsState = resolvedAnalyticsState,
                updatedAt = now,
            )
        }

        val updatedVariants = post.variants.map { v ->
            if (v.provider == provider) resolvedVariant else v
        }

        // Only this provider's channel state is replaced; the master post's own state, schedule
        // and failure fields are untouched.
        val channelStates = post.channelStates.toMutableMap()
        channelStates[provider] = SocialChannelPublicationState(
            provider = provider,
            channelId = resolvedVariant.channelId,
            externalPublicationId = resolvedVariant.externalPublicationId,
            externalPermalink = resolvedVariant.publication?.externalPermalink,
            status = resolvedVariant.state,
            scheduledAt = resolvedVariant.schedule?.scheduledAt,
            publishedAt = resolvedVariant.publishedAt,
            failureCategory = resolvedVariant.failureCategory,
            failureReason = resolvedVariant.failureReason,
            retryCount = resolvedVariant.retryCount,
            metricsState = resolvedVariant.metricsState,
            idempotencyKey = resolvedVariant.idempotencyKey,
        )

        val resolvedPost = post.copy(
            variants = updatedVariants,
            channelStates = channelStates,
            updatedAt = now,
        )

        val eventAction = if (result.success) "SOCIAL_CHANNEL_PUBLISHED_LIVE" else "SOCIAL_CHANNEL_PUBLISH_FAILED"
        val eventResult = if (result.success) {
            "PUBLISHED (${result.externalPostUrn})"
        } else {
            "${resolvedVariant.failureCategory}"
        }
        val audit = buildAuditEvent(
            tenantId = cleanTenant,
            actorId = actorId,
            entityId = "$postId:${provider.name}",
            action = eventAction,
            result = eventResult,
            details = result.failureMessage ?: "Published ${provider.name} variant",
        )

        // The final aggregate is built from the aggregate as stored after the provider call, so
        // changes saved meanwhile are kept, with the resolved post swapped in. The new audit event
        // goes first, giving newest-first order.
        val latest = getOrSeedAggregate(cleanTenant)
        val next = latest.copy(
            posts = latest.posts.map { p -> if (p.postId == postId) resolvedPost else p },
            auditTrail = listOf(audit) + latest.auditTrail,
            updatedAt = now,
        )
        saveAggregate(cleanTenant, next)
        return toPlatformState(next)
    }

    // One scheduler pass for a tenant. It finds posts whose master or variant schedule is due,
    // publishes each due part through publishPost or publishChannelVariant, and classifies each
    // post as published, retry scheduled or terminal by reading back stored state. nowOverride
    // replaces the clock only for the due test; the publish calls use the clock.
    fun runDueSchedulerTick(
        tenantId: String,
        actorId: String = "ezra-scheduler",
        founderLivePublishAuthorised: Boolean = false,
        nowOverride: Instant? = null
    ): SocialSchedulerTickResult {
        val cleanTenant = requireValidTenant(tenantId)
        var agg = getOrSeedAggregate(cleanTenant)
        val evalInstant = nowOverride ?: clock()
        val nowIso = evalInstant.toString()

        // A schedule with a claim lock is never due. SCHEDULED is due when scheduledAt is at or
        // before evalInstant; FAILED is due only with status FAILED_RETRYABLE and nextRetryAt at
        // or before evalInstant. Unparseable times and every other state are not due.
        fun dueNow(schedule: SocialSchedule?, state: SocialPostState): Boolean {
            if (schedule == null || schedule.claimLockId != null) return false
            return when (state) {
                SocialPostState.SCHEDULED -> runCatching { Instant.parse(schedule.scheduledAt) }.getOrNull()
                    ?.let { !it.isAfter(evalInstant) } ?: false
                SocialPostState.FAILED -> {
                    val retryInstant = schedule.nextRetryAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
                    retryInstant != null && schedule.status == "FAILED_RETRYABLE" && !retryInstant.isAfter(evalInstant)
                }
                else -> false
            }
        }

        // Skip reason precedence: global pause, then schedule pause, then channel disabled.
        // Nothing is published or saved in that case.
        val founderMayPublish = !agg.founderControls.schedulePaused &&
            !agg.founderControls.globalPause &&
            agg.founderControls.channelEnabled
        if (!founderMayPublish) {
            val reason = when {
                agg.founderControls.globalPause -> "GLOBAL_PAUSE"
                agg.founderControls.schedulePaused -> "SCHEDULE_PAUSED"
                else -> "CHANNEL_DISABLED"
            }
            return SocialSchedulerTickResult(
                tenantId = cleanTenant,
                evaluatedAt = nowIso,
                duePostsFound = 0,
                claimedPostIds = emptyList(),
                publishedPostIds = emptyList(),
                retryScheduledPostIds = emptyList(),
                failedTerminalPostIds = emptyList(),
                skippedReason = reason,
                platformState = toPlatformState(agg)
            )
        }

        // A post in a globally paused campaign is skipped entirely; a single variant is skipped
        // when its channel control is disabled or pauses the campaign.
        val duePosts = agg.posts.filter { post ->
            if (post.campaignId in agg.founderControls.pausedCampaignIds) return@filter false
            val masterDue = dueNow(post.schedule, post.state)
            val variantDue = post.variants.any { variant ->
                val perProviderCtrl = agg.founderControls.perChannelControls[variant.provider]
                if (perProviderCtrl != null && !perProviderCtrl.enabled) return@any false
                if (perProviderCtrl?.pausedCampaignIds?.contains(post.campaignId) == true) return@any false
                dueNow(variant.schedule, variant.state)
            }
            masterDue || variantDue
        }
        val claimed = mutableListOf<String>()
        val published = mutableListOf<String>()
        val retried = mutableListOf<String>()
        val terminal = mutableListOf<String>()

        // Each post is read again from storage, since earlier posts in this loop have saved new
        // aggregates.
        duePosts.forEach { duePost ->
            claimed += duePost.postId
            val beforePost = getOrSeedAggregate(cleanTenant).posts.first { it.postId == duePost.postId }
            val ensured = ensurePostHasMultichannelVariants(
                tenantId = cleanTenant,
                post = beforePost,
                channels = agg.channels,
                accounts = agg.accounts,
                assets = agg.assets
            )
            // The master schedule decides whether LinkedIn is published; the per-channel controls
            // are checked inside publishPost.
            val liDue = dueNow(ensured.schedule, ensured.state)
            if (liDue) {
                // A publish that throws is left to the classification below, so the remaining due
                // posts are still processed.
                runCatching {
                    // Autonomous publishing counts as founder authorisation for scheduled
                    // publishes.
                    publishPost(
                        tenantId = cleanTenant,
                        actorId = actorId,
                        postId = duePost.postId,
                        founderLivePublishAuthorised = founderLivePublishAuthorised || agg.founderControls.liveAutonomousSocialPublishingEnabled
                    )
                }
            }
            // The master post covers LinkedIn; the other channels are published per variant.
            val afterLi = getOrSeedAggregate(cleanTenant).posts.first { it.postId == duePost.postId }
            // Read again after the LinkedIn attempt, so variant states include its save.
            afterLi.variants.filter { it.provider != SocialProviderType.LINKEDIN }.forEach { variant ->
                val variantSched = variant.schedule
                if (variantSched != null && dueNow(variantSched, variant.state)) {
                    runCatching {
                        publishChannelVariant(
                            tenantId = cleanTenant,
                            actorId = actorId,
                            postId = duePost.postId,
                            provider = variant.provider,
                            founderLivePublishAuthorised = founderLivePublishAuthorised || agg.founderControls.liveAutonomousSocialPublishingEnabled
                        )
                    }
                }
            }
            // Classification uses stored state after all attempts: any published part counts as
            // published, else any FAILED_RETRYABLE schedule counts as retry, else terminal. A
            // publish that threw without changing state, e.g. a frequency refusal, lands in
            // terminal.
            agg = getOrSeedAggregate(cleanTenant)
            val pAfter = agg.posts.first { it.postId == duePost.postId }
            when {
                pAfter.state == SocialPostState.PUBLISHED ||
                    pAfter.variants.any { it.state == SocialPostState.PUBLISHED } -> published += duePost.postId
                pAfter.schedule?.status == "FAILED_RETRYABLE" || pAfter.variants.any { it.schedule?.status == "FAILED_RETRYABLE" } ->
                    retried += duePost.postId
                else -> terminal += duePost.postId
            }
        }

        // duePostsFound equals the size of claimedPostIds, since every due post is claimed.
        return SocialSchedulerTickResult(
            tenantId = cleanTenant,
            evaluatedAt = evalInstant.toString(),
            duePostsFound = duePosts.size,
            claimedPostIds = claimed,
            publishedPostIds = published,
            retryScheduledPostIds = retried,
            failedTerminalPostIds = terminal,
            platformState = toPlatformState(agg)
        )
    }

    private val aggregates = mutableMapOf<String, StoredSocialPlatformAggregate>()
    private val writeMutex = Any()

    /**
     * Scheduler hardening: safely recover stuck publishing locks/schedules on host restart
     * without zombies and without overwriting state of independently-successfully-published channels.
     */
    @Synchronized
    fun recoverStuckSchedulesOnRestart(
        tenantId: String,
        actorId: String = "host-restart-recovery"
    ): Int {
        // Recovery retries nothing; it marks interrupted work FAILED with PUBLICATION_UNCONFIRMED
        // and FAILED_TERMINAL, which the publish guards refuse until someone reconciles with the
        // provider.
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        val nowIso = clock().toString()

        var recoveredCount = 0
        val updatedPosts = agg.posts.map { post ->
            var postChanged = false

            // Check variants first
            val updatedVariants = post.variants.map { v ->
                val scheduleState = v.schedule
                val isPublished = v.state == SocialPostState.PUBLISHED
                // A part counts as stuck when it is PUBLISHING or still holds a claim lock, and is
                // not PUBLISHED.
                val isClaimed = v.state == SocialPostState.PUBLISHING || scheduleState?.claimLockId != null

                if (isClaimed && !isPublished) {
                    // The count adds one per stuck variant and one more when the master itself is
                    // stuck.
                    recoveredCount++
                    postChanged = true
                    // The schedule's lastFailureReason is cleared while the variant's
                    // failureReason explains the reconciliation needed.
                    v.copy(
                        state = SocialPostState.FAILED,
                        failureCategory = SocialFailureCategory.PUBLICATION_UNCONFIRMED,
                        failureReason = "Interrupted publication requires provider reconciliation before retry.",
                        schedule = scheduleState?.copy(
                            status = "FAILED_TERMINAL",
                            claimLockId = null,
                            claimLockedAt = null,
                            lastFailureReason = null,
                            lastFailureCategory = SocialFailureCategory.PUBLICATION_UNCONFIRMED
                        ),
                        updatedAt = nowIso
                    )
                } else {
                    v
                }
            }

            // Check parent post
            val parentScheduleState = post.schedule
            val parentIsPublished = post.state == SocialPostState.PUBLISHED
            val parentIsClaimed = post.state == SocialPostState.PUBLISHING || parentScheduleState?.claimLockId != null

            val finalVariants = if (parentIsClaimed && !parentIsPublished) {
                recoveredCount++
                postChanged = true
                updatedVariants
            } else {
                updatedVariants
            }

            // Channel states are rebuilt only for posts that changed; untouched posts keep theirs
            // exactly.
            if (postChanged) {
                val postUpdatedChannelStates = finalVariants.associate { v ->
                    val prev = post.channelStates[v.provider]
                    val extId = v.externalPublicationId ?: prev?.externalPublicationId
                    val extPermalink = v.publication?.externalPermalink ?: prev?.externalPermalink

                    v.provider to SocialChannelPublicationState(
                        provider = v.provider,
                        channelId = v.channelId,
                        externalPublicationId = extId,
                        externalPermalink = extPermalink,
                        status = v.state,
                        scheduledAt = v.schedule?.scheduledAt,
                        publishedAt = v.publishedAt,
                        failureCategory = v.failureCategory,
                        failureReason = v.failureReason,
                        retryCount = v.retryCount,
                        metricsState = v.metricsState,
                        idempotencyKey = v.idempotencyKey
                    )
                }

                // A stuck master gets the same FAILED, FAILED_TERMINAL and PUBLICATION_UNCONFIRMED
                // treatment; a PUBLISHED master is never changed.
                val parentStuck = parentIsClaimed && !parentIsPublished
                post.copy(
                    state = if (parentStuck) SocialPostState.FAILED else post.state,
                    schedule = if (parentStuck) {
                        parentScheduleState?.copy(
                            status = "FAILED_TERMINAL",
                            claimLockId = null,
                            claimLockedAt = null,
                            lastFailureReason = null,
                            lastFailureCategory = SocialFailureCategory.PUBLICATION_UNCONFIRMED
                        )
                    } else {
                        post.schedule
                    },
                    variants = finalVariants,
                    channelStates = postUpdatedChannelStates,
                    lastFailureCategory = if (parentStuck) SocialFailureCategory.PUBLICATION_UNCONFIRMED else post.lastFailureCategory,
                    lastFailureMessage = if (parentStuck) {
                        "Interrupted publication requires provider reconciliation before retry."
                    } else post.lastFailureMessage,
                    updatedAt = nowIso
                )
            } else {
                post
            }
        }

        // Nothing is saved or audited when no stuck work was found.
        if (recoveredCount > 0) {
            val auditEvent = buildAuditEvent(
                tenantId = cleanTenant,
                actorId = actorId,
                entityId = "scheduler-recovery-$cleanTenant",
                action = "SOCIAL_SCHEDULER_RESTART_RECOVERY",
                result = "RECOVERED_$recoveredCount",
                details = "Released $recoveredCount stale publishing claim lock(s) safely after restart; published channel states preserved."
            )
            val nextAgg = agg.copy(
                posts = updatedPosts,
                auditTrail = listOf(auditEvent) + agg.auditTrail,
                updatedAt = nowIso
            )
            saveAggregate(cleanTenant, nextAgg)
        }

        // Returns the number of stuck parts released, as counted above.
        return recoveredCount
    }

    /**
     * Ingest a social comment and recommend a reply draft checked by the quality gate.
     */
    fun ingestCommentAndRecommendReply(
        tenantId: String,
        actorId: String,
        postId: String,
        request: SocialIngestCommentRequest
    ): EzraSocialPlatformState {
        // The comment is stored with a drafted reply; nothing is sent to a provider here.
        val cleanTenant = requireValidTenant(tenantId)
        require(request.commentText.isNotBlank()) { "Comment text is required" }

        val agg = getOrSeedAggregate(cleanTenant)
        val post = requireTenantPost(agg, cleanTenant, postId)

        val nowIso = clock().toString()

        // Heuristic classification of comment
        val text = request.commentText.lowercase()
        // Checks run in order and the first keyword found in the lower-cased text wins, by
        // substring; a comment mentioning both 'price' and 'demo' is PRICING_QUESTION, and text
        // with no keyword falls back to PRODUCT_INQUIRY.
        val classification = when {
            text.contains("price") || text.contains("cost") || text.contains("gst") || text.contains("nzd") -> "PRICING_QUESTION"
            text.contains("xero") || text.contains("csv") || text.contains("security") || text.contains("how") -> "TECHNICAL_QUESTION"
            text.contains("demo") || text.contains("trial") || text.contains("sign up") || text.contains("board pack") -> "PRODUCT_INQUIRY"
            text.contains("great") || text.contains("helpful") || text.contains("impressed") -> "POSITIVE_FEEDBACK"
            else -> "PRODUCT_INQUIRY"
        }

        // Draft a compliant reply based on classification
        val recommendedReply = when (classification) {
            "PRICING_QUESTION" ->
                "Thank you for asking, ${request.authorName.trim()}. CALDER, COLTER's digital CFO executive, is commercially available at NZ$299/month excluding applicable GST (NZ$343.85/month including 15% GST for New Zealand customers), including Xero/CSV ledger reconciliation, 12-month cash flow forecasting, scenario modeling, and downloadable HTML/PDF CFO Board Packs."
            "TECHNICAL_QUESTION" ->
                "Thank you, ${request.authorName.trim()}. CALDER ingests standard Xero exports and CSV transaction ledgers within an isolated tenant workspace to build a reconciled 12-month cash forecast, side-by-side scenario comparisons, and downloadable HTML/PDF CFO Board Packs at NZ$299/month excluding applicable GST."
            else ->
                "Thank you for your note, ${request.authorName.trim()}. CALDER connects to your Xero export or CSV ledger to generate a 12-month cash forecast, hiring and cost scenario comparisons, and downloadable HTML/PDF CFO Board Packs at NZ$299/month excluding applicable GST."
        }

        // The reply is scored with the reply text as hook, an empty body and fixed claims and
        // evidence references, so it passes only if the gate accepts those claims.
        val evaluation = qualityGate.evaluatePost(
            title = "Reply to ${request.authorName} on ${post.title}",
            hook = recommendedReply,
            body = "",
            targetUrl = post.targetUrl,
            claims = listOf("CALDER is commercially available at NZ$299/month excluding applicable GST with Xero/CSV import, 12-month cash forecast, scenario modeling, and CFO Board Packs."),
            evidenceRefs = listOf(
                "colter://capability/calder-xero-csv-forecast-board-pack",
                "colter://pricing/exec-calder/nzd-29900-month-excl-gst"
            )
        )

        // Live reply readiness depends only on the provider's comment-write capability being
        // SUPPORTED.
        val liveCommentReplyReady = when (request.provider) {
            SocialProviderType.LINKEDIN -> agg.providerConfig.commentWriteCapabilityState == SocialMetricCapabilityState.SUPPORTED
            SocialProviderType.FACEBOOK -> agg.metaProviderConfig.facebookCommentCapability == SocialMetricCapabilityState.SUPPORTED
            SocialProviderType.INSTAGRAM -> agg.metaProviderConfig.instagramCommentCapability == SocialMetricCapabilityState.SUPPORTED
            else -> false
        }
        // When not ready, the gate reason names the permission each provider still needs.
        val blockerReason = if (liveCommentReplyReady) {
            "Ready for founder approval and live ${request.provider.name} comment reply."
        } else if (request.provider == SocialProviderType.LINKEDIN) {
            "Awaiting live LinkedIn w_organization_social comment API permission and founder reply approval."
        } else if (request.provider == SocialProviderType.FACEBOOK) {
            "Awaiting live Meta pages_manage_engagement comment API permission and founder reply approval."
        } else if (request.provider == SocialProviderType.INSTAGRAM) {
            "Awaiting live Meta instagram_manage_comments API permission and founder reply approval."
        } else {
            "Awaiting live provider comment API permission and founder reply approval."
        }

        val commentId = "scomm-${UUID.randomUUID().toString().take(10)}"
        // Author fields and the comment text are sanitised; the drafted reply is stored as
        // generated. A reply that failed the gate starts WITHHELD.
        val commentItem = SocialCommentItem(
            commentId = commentId,
            postId = postId,
            tenantId = cleanTenant,
            provider = request.provider,
            externalCommentUrn = request.externalCommentUrn,
            authorName = sanitizeCopy(request.authorName),
            authorHeadline = sanitizeCopy(request.authorHeadline),
            commentText = sanitizeCopy(request.commentText),
            classification = classification,
            recommendedReplyText = recommendedReply,
            replyQualityEvaluation = evaluation,
            approvalState = if (evaluation.passed) "READY_FOR_APPROVAL" else "WITHHELD",
            liveReplyPublicationEnabled = liveCommentReplyReady,
            liveReplyGateReason = blockerReason,
            detectedAt = nowIso
        )

        val auditEvent = buildAuditEvent(
            tenantId = cleanTenant,
            actorId = actorId,
            entityId = commentId,
            action = "SOCIAL_COMMENT_INGESTED_AND_DRAFTED",
            result = "${commentItem.classification} (${commentItem.approvalState})",
            details = "postId=$postId, provider=${request.provider.name}, author=${commentItem.authorName}"
        )

        val nextAgg = agg.copy(
            comments = listOf(commentItem) + agg.comments,
            auditTrail = listOf(auditEvent) + agg.auditTrail,
            updatedAt = nowIso
        )

        saveAggregate(cleanTenant, nextAgg)
        return toPlatformState(nextAgg)
    }

    /**
     * Approve or withhold a recommended reply to a comment.
     */
    fun approveCommentReply(
        tenantId: String,
        actorId: String,
        commentId: String,
        approved: Boolean
    ): EzraSocialPlatformState {
        // Withholding is always allowed; approval requires the stored reply evaluation to have
        // passed.
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)

        // The lookup also matches the tenant id, so a comment id from another tenant is reported
        // as not found.
        val comment = agg.comments.find { it.commentId == commentId && it.tenantId == cleanTenant }
            ?: throw IllegalArgumentException("Comment $commentId not found for tenant $cleanTenant")

        if (approved && !comment.replyQualityEvaluation.passed) {
            throw IllegalStateException(
                "Cannot approve reply for comment $commentId because SOCIAL_QUALITY_GATE did not pass."
            )
        }

        val nowIso = clock().toString()
        // Approver and time are cleared on withhold, so a later withhold erases an earlier
        // approval.
        val updatedComment = comment.copy(
            approvalState = if (approved) "APPROVED" else "WITHHELD",
            approvedBy = if (approved) actorId else null,
            approvedAt = if (approved) nowIso else null
        )

        val auditEvent = buildAuditEvent(
            tenantId = cleanTenant,
            actorId = actorId,
            entityId = commentId,
            action = if (approved) "SOCIAL_COMMENT_REPLY_APPROVED" else "SOCIAL_COMMENT_REPLY_WITHHELD",
            result = updatedComment.approvalState
        )

        val nextAgg = agg.copy(
            comments = agg.comments.map { if (it.commentId == commentId) updatedComment else it },
            auditTrail = listOf(auditEvent) + agg.auditTrail,
            updatedAt = nowIso
        )

        saveAggregate(cleanTenant, nextAgg)
        return toPlatformState(nextAgg)
    }


    // Attempts a live reply for an approved comment. Unsupported providers, a missing provider
    // comment id and failed calls all end as GATED_EXTERNAL_PERMISSION; only a successful
    // connector call marks the reply published.
    fun publishApprovedCommentReply(tenantId: String, actorId: String, commentId: String): EzraSocialPlatformState {
        val cleanTenantId = requireValidTenant(tenantId)
        val state = getOrSeedAggregate(cleanTenantId)
        val comment = state.comments.firstOrNull { it.commentId == commentId && it.tenantId == cleanTenantId }
            ?: throw IllegalArgumentException("Comment $commentId not found for tenant $cleanTenantId")

        if (comment.approvalState != "APPROVED") {
            throw IllegalStateException("Cannot publish reply for comment $commentId: reply is not APPROVED (${comment.approvalState}).")
        }
        if (!comment.replyQualityEvaluation.passed) {
            throw IllegalStateException("Cannot publish reply for comment $commentId: quality evaluation failed.")
        }
        // An already published reply returns the current state with no new audit event and no
        // save.
        if (comment.liveReplyPublished) {
            return toPlatformState(state)
        }

        val now = clock().toString()
        val supported = when (comment.provider) {
            SocialProviderType.LINKEDIN -> state.providerConfig.commentWriteCapabilityState == SocialMetricCapabilityState.SUPPORTED
            SocialProviderType.FACEBOOK -> state.metaProviderConfig.facebookCommentCapability == SocialMetricCapabilityState.SUPPORTED
            SocialProviderType.INSTAGRAM -> state.metaProviderConfig.instagramCommentCapability == SocialMetricCapabilityState.SUPPORTED
            else -> false
        }
        val updated = if (!supported) {
            comment.copy(
                replyPublicationStatus = "GATED_EXTERNAL_PERMISSION"
            )
        } else {
            // Without the provider's comment id nothing is sent; a VALIDATION_FAILED outcome is
            // built locally.
            val replyOutcome = if (comment.externalCommentUrn.isNullOrBlank()) {
                LinkedInPublishOutcome(
                    success = false,
                    failureCategory = SocialFailureCategory.VALIDATION_FAILED,
                    failureMessage = "A real provider comment ID is required before publishing a reply.",
                    requestPayloadJson = "{}"
                )
            } else {
                // Only Facebook and Instagram have a reply call; LinkedIn, even when supported,
                // gets a local INSUFFICIENT_SCOPE outcome. founderAuthorised is true because
                // APPROVED was checked above.
                when (comment.provider) {
                    SocialProviderType.FACEBOOK -> facebookConnector.publishCommentReply(cleanTenantId, SocialProviderType.FACEBOOK, comment.externalCommentUrn, comment.recommendedReplyText, state.metaProviderConfig, founderAuthorised = true)
                    SocialProviderType.INSTAGRAM -> instagramConnector.publishCommentReply(cleanTenantId, SocialProviderType.INSTAGRAM, comment.externalCommentUrn, comment.recommendedReplyText, state.metaProviderConfig, founderAuthorised = true)
                    else -> LinkedInPublishOutcome(success = false, failureCategory = SocialFailureCategory.INSUFFICIENT_SCOPE, failureMessage = "Live comment reply gated by provider permission.", requestPayloadJson = "{}")
                }
            }
            if (replyOutcome.success) {
                // On success the stored external id becomes the id the provider returned for the
                // reply.
                comment.copy(
                    liveReplyPublished = true,
                    replyPublicationStatus = "PUBLISHED",
                    externalCommentUrn = replyOutcome.externalPostUrn,
                    replyPublishedAt = replyOutcome.publishedAt ?: now
                )
            } else {
                // A failure keeps the previous gate reason when the outcome has no message.
                comment.copy(
                    replyPublicationStatus = "GATED_EXTERNAL_PERMISSION",
                    liveReplyGateReason = replyOutcome.failureMessage ?: comment.liveReplyGateReason
                )
            }
        }

        val audit = buildAuditEvent(
            tenantId = cleanTenantId,
            actorId = actorId,
            entityId = commentId,
            action = "SOCIAL_COMMENT_REPLY_PUBLISH_ATTEMPT",
            result = updated.replyPublicationStatus,
            details = "provider=${comment.provider.name}, gate=${updated.liveReplyGateReason}"
        )
        val nextComments = state.comments.map { if (it.commentId == commentId) updated else it }
        val nextState = state.copy(comments = nextComments, auditTrail = listOf(audit) + state.auditTrail, updatedAt = now)
        saveAggregate(cleanTenantId, nextState)
        return toPlatformState(nextState)
    }

    // Fetches provider metrics for a post already published live on that channel and stores the
    // snapshot in the post's engagement record.
    fun refreshProviderMetrics(
        tenantId: String,
        actorId: String,
        postId: String,
        provider: SocialProviderType
    ): EzraSocialPlatformState {
        val cleanTenantId = requireValidTenant(tenantId)
        val state = getOrSeedAggregate(cleanTenantId)
        val post = requireTenantPost(state, cleanTenantId, postId)
        // The variant's publication is preferred; the master publication is used only when its
        // provider matches.
        val publication = (post.variants.firstOrNull { it.provider == provider }?.publication ?: post.publication?.takeIf { it.provider == provider })
        // Dry runs and unconfirmed records fail this test: mode must be LIVE, status PUBLISHED and
        // an external id present.
        val hasLivePublication = publication?.mode == "LIVE" &&
                publication.status == "PUBLISHED" &&
                !publication.externalPostUrn.isNullOrBlank()
        if (!hasLivePublication) {
            throw IllegalArgumentException("Provider metrics require a confirmed live publication for the selected channel.")
        }
        val outcome = when (provider) {
            SocialProviderType.LINKEDIN -> connector.retrieveEngagementAndMetrics(cleanTenantId, postId, publication.externalPostUrn, state.providerConfig)
            SocialProviderType.FACEBOOK -> facebookConnector.retrieveChannelEngagementAndMetrics(cleanTenantId, SocialProviderType.FACEBOOK, postId, publication.externalPostUrn, state.metaProviderConfig)
            SocialProviderType.INSTAGRAM -> instagramConnector.retrieveChannelEngagementAndMetrics(cleanTenantId, SocialProviderType.INSTAGRAM, postId, publication.externalPostUrn, state.metaProviderConfig)
            else -> throw IllegalArgumentException("Provider metrics are unavailable for $provider.")
        }
        val snapshot = outcome.snapshot
        val existing = state.engagements.firstOrNull { it.postId == postId }
        // This provider's entry is replaced and the other providers' entries are kept.
        val byProvider = (existing?.byProviderSnapshot ?: emptyMap()) + (provider to snapshot)
        // Only LinkedIn metrics replace an existing headline snapshot; other channels just add their own entry.
        val globalSnapshot = if (provider == SocialProviderType.LINKEDIN || existing == null) snapshot else existing.latestSnapshot
        // history keeps the 100 newest snapshots, and the engagement record moves to the front of
        // the list.
        val nextEngagement = SocialEngagement(
            postId = postId,
            tenantId = cleanTenantId,
            latestSnapshot = globalSnapshot,
            byProviderSnapshot = byProvider,
            providerSnapshots = byProvider,
            history = (listOf(snapshot) + (existing?.history ?: emptyList())).take(100)
        )
        // The audit result is the failure category name when the connector reported one; the
        // returned snapshot is still stored.
        val audit = buildAuditEvent(cleanTenantId, actorId, "$postId:${provider.name}", "SOCIAL_PROVIDER_METRICS_RETRIEVED", outcome.failureCategory?.name ?: "SUCCESS", "provider=$provider, externalPostId=${publication.externalPostUrn}, source=${snapshot.source}, reason=${outcome.failureMessage.orEmpty()}")
        val nextState = state.copy(
            engagements = listOf(nextEngagement) + state.engagements.filterNot { it.postId == postId },
            auditTrail = listOf(audit) + state.auditTrail,
            updatedAt = clock().toString()
        )
        saveAggregate(cleanTenantId, nextState)
        // The returned state is read again from storage rather than built from nextState.
        return toPlatformState(getOrSeedAggregate(cleanTenantId))
    }

    // Records manually observed metrics for one provider on a post. Null counts pass the negative
    // check as 0. Values the provider does not report are forced to null with UNSUPPORTED
    // capability, missing values take the provider's analytics capability, and an engagement rate
    // is derived when possible.
    fun recordMetricSnapshot(
        tenantId: String,
        actorId: String,
        postId: String,
        request: SocialRecordMetricsSnapshotRequest
    ): EzraSocialPlatformState {
        val cleanTenant = requireValidTenant(tenantId)
        
        // Validate that no negative values are provided
        require((request.impressions ?: 0) >= 0 &&
            (request.reach ?: 0) >= 0 &&
            (request.clicks ?: 0) >= 0 &&
            (request.likes ?: 0) >= 0 &&
            (request.saves ?: 0) >= 0 &&
            (request.reactions ?: 0) >= 0 &&
            (request.comments ?: 0) >= 0 &&
            (request.shares ?: 0) >= 0 &&
            request.qualifiedSiteVisits >= 0 &&
            request.attributedRegistrations >= 0 &&
            request.attributedCheckouts >= 0) { "Social metric values cannot be negative." }

        val agg = getOrSeedAggregate(cleanTenant)
        // Only checks that the post exists and belongs to the tenant.
        requireTenantPost(agg, cleanTenant, postId)

        val now = clock().toString()

        // Determine capability states for each metric with provider-specific tracking of existing and missing fields.
        // Platform-specific restrictions (LinkedIn not reporting reach; Instagram not reporting clicks; saves only on Instagram) are enforced.
        val providerAnalyticsCap = when (request.provider) {
            SocialProviderType.LINKEDIN -> agg.providerConfig.analyticsCapabilityState
            SocialProviderType.FACEBOOK -> agg.metaProviderConfig.facebookAnalyticsCapability
            SocialProviderType.INSTAGRAM -> agg.metaProviderConfig.instagramAnalyticsCapability
            else -> SocialMetricCapabilityState.NOT_AUTHORISED
        }

        // A supplied impression count is SUPPORTED; otherwise the provider capability explains why
        // it is missing.
        val impCap = if (request.impressions != null) SocialMetricCapabilityState.SUPPORTED else providerAnalyticsCap
        
        // Reach metrics
        val reachVal = if (request.provider == SocialProviderType.LINKEDIN) null else request.reach
        // LinkedIn reach is always dropped, even when supplied.
        val reachCap = if (request.provider == SocialProviderType.LINKEDIN) SocialMetricCapabilityState.UNSUPPORTED 
                       else if (reachVal != null) SocialMetricCapabilityState.SUPPORTED else providerAnalyticsCap
                       
        // Clicks metrics
        val clicksVal = if (request.provider == SocialProviderType.INSTAGRAM) null else request.clicks
        // Instagram clicks are always dropped, even when supplied.
        val clicksCap = if (request.provider == SocialProviderType.INSTAGRAM) SocialMetricCapabilityState.UNSUPPORTED
                        else if (clicksVal != null) SocialMetricCapabilityState.SUPPORTED else providerAnalyticsCap
                        
        // Saves metrics
        val savesVal = if (request.provider == SocialProviderType.INSTAGRAM) request.saves else null
        // Saves are kept only for Instagram; other providers get null and UNSUPPORTED.
        val savesCap = if (request.provider == SocialProviderType.INSTAGRAM) {
            if (savesVal != null) SocialMetricCapabilityState.SUPPORTED else providerAnalyticsCap
        } else SocialMetricCapabilityState.UNSUPPORTED
                       
        val likesCap = SocialMetricCapabilityState.SUPPORTED
        val sharesCap = SocialMetricCapabilityState.SUPPORTED
        val commentsCap = SocialMetricCapabilityState.SUPPORTED
        // Handle optional followers count
        val followersCap = if (request.followersCount != null) SocialMetricCapabilityState.SUPPORTED else providerAnalyticsCap

        // Calculate engagement rate
        val observedInteractions = listOfNotNull(request.likes, request.reactions, request.comments, request.shares, clicksVal, savesVal)
        // Null counts are skipped; totalInteractions sums the rest.
        val totalInteractions = observedInteractions.sum()
        val denominator = request.impressions ?: reachVal
        // Rate is interactions over impressions, or reach when impressions are missing, as a
        // percent with two decimals. Example: 37 interactions over 1200 impressions give 0.030833;
        // times 10000 is 308.33, rounded 308, over 100 gives 3.08. No denominator, zero, or no
        // interactions give null.
        val engRate = if (denominator != null && denominator > 0 && observedInteractions.isNotEmpty()) {
            val computed = (totalInteractions.toDouble() / denominator.toDouble())
            val rounded = Math.round(computed * 10000.0) / 100.0
            rounded
        } else null

        // Build normalized metric records
        val normalisedRecords = listOf(
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.IMPRESSIONS, impCap, request.impressions?.toDouble(), window = "LIFETIME_POST", observedAt = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.REACH, reachCap, reachVal?.toDouble(), window = "LIFETIME_POST", observedAt = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.REACTIONS, sharesCap, request.reactions?.toDouble(), window = "LIFETIME_POST", observedAt = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.LIKES, likesCap, request.likes?.toDouble(), window = "LIFETIME_POST", observedAt = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.COMMENTS, commentsCap, request.comments?.toDouble(), window = "LIFETIME_POST", observedAt = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.SHARES, sharesCap, request.shares?.toDouble(), window = "LIFETIME_POST", observedAt = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.CLICKS, clicksCap, clicksVal?.toDouble(), window = "LIFETIME_POST", observedAt = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.SAVES, savesCap, savesVal?.toDouble(), window = "LIFETIME_POST", observedAt = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.FOLLOWERS, followersCap, request.followersCount?.toDouble(), window = "LIFETIME_ACCOUNT", observedAt = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.ENGAGEMENT_RATE,
                if (engRate != null) SocialMetricCapabilityState.SUPPORTED else impCap,
                engRate, engRate, "LIFETIME_POST", now)
        )

        // source is prefixed MANUAL_OBSERVATION: so manual entries stay distinguishable from
        // connector snapshots.
        val newSnapshot = SocialMetricSnapshot(
            snapshotId = "snap-${request.provider.name.lowercase()}-${UUID.randomUUID().toString().take(8)}",
            postId = postId,
            tenantId = cleanTenant,
            provider = request.provider,
            source = "MANUAL_OBSERVATION:${request.source}",
            impressions = request.impressions,
            impressionsCapability = impCap,
            reach = reachVal,
            reachCapability = reachCap,
            clicks = clicksVal,
            clicksCapability = clicksCap,
            reactions = request.reactions,
            likes = request.likes,
            likesCapability = likesCap,
            comments = request.comments,
            shares = request.shares,
            saves = savesVal,
            savesCapability = savesCap,
            followersCount = request.followersCount,
            followersCapability = followersCap,
            engagementRatePct = engRate,
            qualifiedSiteVisits = request.qualifiedSiteVisits,
            attributedRegistrations = request.attributedRegistrations,
            attributedCheckouts = request.attributedCheckouts,
            normalisedMetrics = normalisedRecords,
            capturedAt = now
        )

        val existingEng = agg.engagements.find { it.postId == postId }
        // The snapshot joins history newest first and replaces only this provider's entry; the
        // headline snapshot changes only for LinkedIn. providerSnapshots is used when non-empty,
        // else byProviderSnapshot, and the result is written to both.
        val newEng = if (existingEng != null) {
            val aggregatedHistory = listOf(newSnapshot) + existingEng.history
            val updatedByProvider = existingEng.providerSnapshots.ifEmpty { existingEng.byProviderSnapshot }.toMutableMap().apply {
                this[request.provider] = newSnapshot
            }
            existingEng.copy(
                latestSnapshot = if (request.provider == SocialProviderType.LINKEDIN) newSnapshot else existingEng.latestSnapshot,
                byProviderSnapshot = updatedByProvider,
                providerSnapshots = updatedByProvider,
                history = aggregatedHistory
            )
        } else {
            // First record for the post: this snapshot becomes the headline whatever its provider.
            SocialEngagement(
                postId = postId,
                tenantId = cleanTenant,
                latestSnapshot = newSnapshot,
                history = listOf(newSnapshot),
                byProviderSnapshot = mapOf(request.provider to newSnapshot),
                providerSnapshots = mapOf(request.provider to newSnapshot)
            )
        }

        val nextAudit = buildAuditEvent(cleanTenant, actorId, "${postId}:${request.provider.name}", "SOCIAL_METRICS_RECORDED", "SUCCESS", "provider=${request.provider.name}, impressions=${request.impressions}, reach=$reachVal, clicks=$clicksVal, saves=$savesVal, reactions=${request.reactions}")
        val nextAgg = agg.copy(
            engagements = listOf(newEng) + agg.engagements.filterNot { it.postId == postId },
            auditTrail = listOf(nextAudit) + agg.auditTrail,
            updatedAt = now
        )
        saveAggregate(cleanTenant, nextAgg)
        return toPlatformState(nextAgg)
    }

    // Public wrapper for one calendar window; referenceDate defaults to today in UTC.
    fun calendarProjection(
        tenantId: String,
        granularity: SocialCalendarGranularity,
        referenceDate: LocalDate = LocalDate.ofInstant(clock(), ZoneOffset.UTC)
    ): SocialCalendarProjection {
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        return buildCalendarProjection(agg, granularity, referenceDate)
    }

    // Builds the LinkedIn gate pack from a refreshed status; the refreshed status is not saved.
    fun inspectLiveLinkedInCapability(tenantId: String): LinkedInExternalGatePack {
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        
        // Refresh the connection status before building the gate pack
        val freshStatus = connector.connectionStatus(cleanTenant, agg.providerConfig)
        
        return connector.buildExternalGatePack(freshStatus)
    }

    // Meta counterpart of inspectLiveLinkedInCapability; the refreshed Meta status is not saved
    // either.
    fun inspectLiveMetaCapability(tenantId: String): MetaExternalGatePack {
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        
        val freshStatus = facebookConnector.metaConnectionStatus(cleanTenant, agg.metaProviderConfig)
        return facebookConnector.buildMetaExternalGatePack(freshStatus)
    }

    // Builds the read model. Variants are ensured in memory, analytics are computed, and three
    // calendar windows are built from one reference date. The OAuth callback list is fixed;
    // Facebook and Instagram share the Meta callback route.
    private fun toPlatformState(
        rawAgg: StoredSocialPlatformAggregate,
        referenceDate: LocalDate = LocalDate.ofInstant(clock(), ZoneOffset.UTC)
    ): EzraSocialPlatformState {
        val gatePack = connector.buildExternalGatePack(
            rawAgg.providerConfig
        )
        val metaGatePack = facebookConnector.buildMetaExternalGatePack(
            rawAgg.metaProviderConfig
        )
        val augmentedPosts = rawAgg.posts.map { post ->
            ensurePostHasMultichannelVariants(
                tenantId = rawAgg.tenantId,
                post = post,
                channels = rawAgg.channels,
                accounts = rawAgg.accounts,
                assets = rawAgg.assets
            )
        }
        val updatedAgg = rawAgg.copy(posts = augmentedPosts)
        val analytics = buildAnalyticsOverview(updatedAgg)
        // Build callback validations for all three platforms (LinkedIn, Facebook, Instagram).
        val callbackValidations = listOf(
            SocialOAuthCallbackValidation(
                provider = SocialProviderType.LINKEDIN,
                publicProductionOrigin = "https://social-host.example",
                socialOAuthCallbackRoute = "/api/portal/ezra/social/linkedin/oauth/callback",
                fullRedirectUri = "https://social-host.example/api/portal/ezra/social/linkedin/oauth/callback"
            ),
            SocialOAuthCallbackValidation(
                provider = SocialProviderType.FACEBOOK,
                publicProductionOrigin = "https://social-host.example",
                socialOAuthCallbackRoute = "/api/portal/ezra/social/meta/oauth/callback",
                fullRedirectUri = "https://social-host.example/api/portal/ezra/social/meta/oauth/callback"
            ),
            SocialOAuthCallbackValidation(
                provider = SocialProviderType.INSTAGRAM,
                publicProductionOrigin = "https://social-host.example",
                socialOAuthCallbackRoute = "/api/portal/ezra/social/meta/oauth/callback",
                fullRedirectUri = "https://social-host.example/api/portal/ezra/social/meta/oauth/callback"
            )
        )
        return EzraSocialPlatformState(
            tenantId = updatedAgg.tenantId,
            channels = updatedAgg.channels,
            accounts = updatedAgg.accounts,
            providerConfig = updatedAgg.providerConfig,
            metaProviderConfig = updatedAgg.metaProviderConfig,
            founderControls = updatedAgg.founderControls,
            contentPlans = updatedAgg.contentPlans,
            campaigns = updatedAgg.campaigns,
            assets = updatedAgg.assets,
            posts = updatedAgg.posts,
            engagements = updatedAgg.engagements,
            comments = updatedAgg.comments,
            dryRuns = updatedAgg.dryRuns,
            calendarDay = buildCalendarProjection(updatedAgg, SocialCalendarGranularity.DAY, referenceDate),
            calendarWeek = buildCalendarProjection(updatedAgg, SocialCalendarGranularity.WEEK, referenceDate),
            calendarMonth = buildCalendarProjection(updatedAgg, SocialCalendarGranularity.MONTH, referenceDate),
            analytics = analytics,
            auditTrail = updatedAgg.auditTrail,
            externalGatePack = gatePack,
            metaExternalGatePack = metaGatePack,
            oauthCallbackValidations = callbackValidations,
            updatedAt = updatedAgg.updatedAt
        )
    }

    // ── Calendar view ─────────────────────────────────────────────────────────

    private fun buildCalendarProjection(
        aggregate:     StoredSocialPlatformAggregate,
        granularity:   SocialCalendarGranularity,
        referenceDate: LocalDate,
    ): SocialCalendarProjection {
        // WEEK is the seven days starting at referenceDate, not a calendar week; MONTH is the
        // whole calendar month. Example: a reference on the 17th of a 30-day month gives days 1 to
        // 30.
        val (startDate, endDate) = when (granularity) {
            SocialCalendarGranularity.DAY   -> referenceDate to referenceDate
            SocialCalendarGranularity.WEEK  -> referenceDate to referenceDate.plusDays(6)
            SocialCalendarGranularity.MONTH -> {
                val first = referenceDate.withDayOfMonth(1)
                first to first.withDayOfMonth(first.lengthOfMonth())
            }
        }

        val entries = mutableListOf<SocialCalendarViewEntry>()
        for (post in aggregate.posts) {
            // Channel badges prefer stored channel states and fall back to variant states.
            val channelMap = if (post.channelStates.isNotEmpty()) {
                post.channelStates.mapValues { it.value.status }
            } else {
                // Fallback: build from variant states
                post.variants.associate { it.provider to it.state }
            }
            if (post.variants.isNotEmpty()) {
                // One entry per variant
                for (variant in post.variants) {
                    // The date comes from the first available of: variant schedule, variant
                    // publish time, master schedule, master publish time, creation time.
                    val rawIso = variant.schedule?.scheduledAt
                        ?: variant.publishedAt
                        ?: post.schedule?.scheduledAt
                        ?: post.publication?.publishedAt
                        ?: post.createdAt
                    // A full instant is read in UTC; otherwise the first ten characters are tried
                    // as a date; a value that parses as neither drops the entry.
                    val postDate = runCatching {
                        Instant.parse(rawIso).atZone(ZoneOffset.UTC).toLocalDate()
                    }.getOrElse { runCatching { LocalDate.parse(rawIso.take(10)) }.getOrNull() } ?: continue

                    if (postDate.isBefore(startDate) || postDate.isAfter(endDate)) continue
                    // Time is HH:mm in UTC, or 09:00 when the value is a bare date.
                    val timeStr = runCatching { Instant.parse(rawIso).atZone(ZoneOffset.UTC).toLocalTime().toString().take(5) }.getOrDefault("09:00")
                    val (assetsValid) = qualityGate.validateAssets(variant.format, variant.assetIds, aggregate.assets)
                    // approvalStatus falls back to the master, then PENDING; publishStatus uses
                    // publication status, then schedule status, then UNSCHEDULED.
                    entries += SocialCalendarViewEntry(
                        date             = postDate.toString(),
                        timeUtc         = timeStr,
                        channelId        = variant.channelId,
                        provider         = variant.provider,
                        campaignId       = post.campaignId,
                        contentTheme     = post.contentTheme,
                        postId           = post.postId,
                        title        = variant.title,
                        state            = variant.state,
                        approvalStatus   = variant.approval?.status ?: post.approval?.status ?: "PENDING",
                        publishStatus = variant.publication?.status ?: variant.schedule?.status ?: "UNSCHEDULED",
                        assetStatus    = if (variant.assetIds.isEmpty()) "TEXT_NO_ASSET" else if (assetsValid) "APPROVED_ASSET" else "INVALID_ASSET",
                        channelBadges    = channelMap,
                    )
                }
            } else {
                // One entry per post (date from schedule, publication or createdAt)
                val rawIso = post.schedule?.scheduledAt ?: post.publication?.publishedAt ?: post.createdAt
                val postDate = runCatching {
                    Instant.parse(rawIso).atZone(ZoneOffset.UTC).toLocalDate()
                }.getOrElse { runCatching { LocalDate.parse(rawIso.take(10)) }.getOrNull() } ?: continue
                if (postDate.isBefore(startDate) || postDate.isAfter(endDate)) continue
                val timeStr = runCatching { Instant.parse(rawIso).atZone(ZoneOffset.UTC).toLocalTime().toString().take(5) }.getOrDefault("09:00")
                val (assetsValid) = qualityGate.validateAssets(post.format, post.assetIds, aggregate.assets)
                // Posts without variants appear once, listed under LinkedIn.
                entries += SocialCalendarViewEntry(
                    date             = postDate.toString(),
                    timeUtc         = timeStr,
                    channelId        = post.channelId,
                    provider         = SocialProviderType.LINKEDIN,   // unspecified at post level
                    campaignId       = post.campaignId,
                    contentTheme     = post.contentTheme,
                    postId           = post.postId,
                    title        = post.title,
                    state            = post.state,
                    approvalStatus   = post.approval?.status ?: "PENDING",
                    publishStatus = post.publication?.status ?: post.schedule?.status ?: "UNSCHEDULED",
                    assetStatus    = if (post.assetIds.isEmpty()) "TEXT_NO_ASSET" else if (assetsValid) "APPROVED_ASSET" else "INVALID_ASSET",
                    channelBadges    = channelMap,
                )
            }
        }

        // Dates and times sort correctly as strings because both are fixed-width ISO text.
        val sorted = entries.sortedWith(compareBy<SocialCalendarViewEntry> { it.date }.thenBy { it.timeUtc }.thenBy { it.channelId })
        // Totals count entries, so a post with several variants in the window counts once per
        // variant.
        return SocialCalendarProjection(
            tenantId        = aggregate.tenantId,
            granularity     = granularity,
            referenceDate   = referenceDate.toString(),
            windowStartDate       = startDate.toString(),
            windowEndDate         = endDate.toString(),
            entries         = sorted,
            totalScheduledInWindow  = sorted.count { it.state == SocialPostState.SCHEDULED },
            totalPublishedInWindow  = sorted.count { it.state == SocialPostState.PUBLISHED },
        )
    }

    private val clientIds = ConcurrentHashMap<String, String>()

    // Builds the analytics view from engagement snapshots and post states. Totals are null, not
    // zero, when no snapshot carries a metric, so unknown stays distinct from zero. Per-channel
    // counts come from variant states, with LinkedIn falling back to the master state for posts
    // without a LinkedIn variant.
    private fun buildAnalyticsOverview(agg: StoredSocialPlatformAggregate): SocialAnalyticsOverview {
        val nowIso = clock().toString()
        // Headline snapshot per post, used for the top post and campaign figures.
        val snapshotsByPost = agg.engagements.associate { it.postId to it.latestSnapshot }
        // Per-provider snapshots when present, else the headline snapshot; the overall totals are
        // built from these.
        val allSnapshots = agg.engagements.flatMap { 
            if (it.byProviderSnapshot.isNotEmpty()) it.byProviderSnapshot.values else listOf(it.latestSnapshot)
        }

        // Weighted engagement score used to rank posts and channels
        fun score(s: SocialMetricSnapshot?): Int =
            ((s?.clicks ?: 0) * 10) + ((s?.saves ?: 0) * 8) + ((s?.reactions ?: 0) * 3) + ((s?.comments ?: 0) * 5) + (s?.impressions ?: 0)

        // hasSignal is true when impressions, reach, clicks, reactions or saves is positive. score
        // example: 4 clicks, 10 reactions, 2 comments and 500 impressions give 40 + 30 + 10 + 500
        // = 580.
        fun hasSignal(s: SocialMetricSnapshot?): Boolean =
            (s?.impressions ?: 0) > 0 || (s?.reach ?: 0) > 0 || (s?.clicks ?: 0) > 0 || (s?.reactions ?: 0) > 0 || (s?.saves ?: 0) > 0

        // Overall totals
        val totalImpressions: Int? = allSnapshots.mapNotNull { it.impressions }.takeIf { it.isNotEmpty() }?.sum()
        val totalReach: Int? = allSnapshots.mapNotNull { it.reach }.takeIf { it.isNotEmpty() }?.sum()
        val totalClicks: Int? = allSnapshots.mapNotNull { it.clicks }.takeIf { it.isNotEmpty() }?.sum()
        val totalSaves: Int? = allSnapshots.mapNotNull { it.saves }.takeIf { it.isNotEmpty() }?.sum()
        val totalReactions: Int? = allSnapshots.mapNotNull { it.reactions }.takeIf { it.isNotEmpty() }?.sum()
        val totalComments: Int? = allSnapshots.mapNotNull { it.comments }.takeIf { it.isNotEmpty() }?.sum()
        val totalShares: Int? = allSnapshots.mapNotNull { it.shares }.takeIf { it.isNotEmpty() }?.sum()
        
        // Example: 30 reactions, 5 comments, 2 shares and no clicks or saves over 1000 impressions
        // give 37 / 1000 = 0.037, shown as 3.7. Null when impressions are null or zero, or no
        // interaction total is known.
        val overallEngRate: Double? = totalImpressions?.takeIf { it > 0 }?.let { imp ->
            if (listOf(totalReactions, totalComments, totalShares, totalClicks, totalSaves).any { it != null }) {
                val v = (totalReactions ?: 0) + (totalComments ?: 0) + (totalShares ?: 0) + (totalClicks ?: 0) + (totalSaves ?: 0)
                (Math.round((v.toDouble() / imp.toDouble()) * 10000.0) / 100.0)
            } else null
        }

        // The three channels reported, in fixed order.
        val activeProviders = listOf(SocialProviderType.LINKEDIN, SocialProviderType.FACEBOOK, SocialProviderType.INSTAGRAM)

        // A post counts for a channel when that channel's variant is SCHEDULED; LinkedIn also
        // counts a SCHEDULED master with no LinkedIn variant. The next three maps do the same for
        // PUBLISHED, FAILED and WITHHELD.
        val scheduledByChannel = activeProviders.associateWith { prov ->
            agg.posts.count { post ->
                val variant = post.variants.firstOrNull { it.provider == prov }
                if (variant != null && variant.state == SocialPostState.SCHEDULED) true
                else if (prov == SocialProviderType.LINKEDIN && post.state == SocialPostState.SCHEDULED && post.variants.none { it.provider == prov }) true
                else false
            }
        }

        val publishedByChannel = activeProviders.associateWith { prov ->
            agg.posts.count { post ->
                val variant = post.variants.firstOrNull { it.provider == prov }
                if (variant != null && variant.state == SocialPostState.PUBLISHED) true
                else if (prov == SocialProviderType.LINKEDIN && post.state == SocialPostState.PUBLISHED && post.variants.none { it.provider == prov }) true
                else false
            }
        }

        val failedByChannel = activeProviders.associateWith { prov ->
            agg.posts.count { post ->
                val variant = post.variants.firstOrNull { it.provider == prov }
                if (variant != null && variant.state == SocialPostState.FAILED) true
                else if (prov == SocialProviderType.LINKEDIN && post.state == SocialPostState.FAILED && post.variants.none { it.provider == prov }) true
                else false
            }
        }

        val withheldByChannel = activeProviders.associateWith { prov ->
            agg.posts.count { post ->
                val variant = post.variants.firstOrNull { it.provider == prov }
                if (variant != null && variant.state == SocialPostState.WITHHELD) true
                else if (prov == SocialProviderType.LINKEDIN && post.state == SocialPostState.WITHHELD && post.variants.none { it.provider == prov }) true
                else false
            }
        }

        // Per-provider snapshots; LinkedIn falls back to the headline snapshot, while other
        // channels have none without their own entry.
        val providerSummaries = activeProviders.map { prov ->
            val pSnaps = agg.engagements.mapNotNull { eng ->
                eng.byProviderSnapshot[prov] ?: if (prov == SocialProviderType.LINKEDIN) eng.latestSnapshot else null
            }
            val pImp = pSnaps.mapNotNull { it.impressions }.takeIf { it.isNotEmpty() }?.sum()
            val pReach = pSnaps.mapNotNull { it.reach }.takeIf { it.isNotEmpty() }?.sum()
            val pReactions = pSnaps.mapNotNull { it.reactions }.takeIf { it.isNotEmpty() }?.sum()
            val pLikes = pSnaps.mapNotNull { it.likes }.takeIf { it.isNotEmpty() }?.sum()
            val pComments = pSnaps.mapNotNull { it.comments }.takeIf { it.isNotEmpty() }?.sum()
            val pShares = pSnaps.mapNotNull { it.shares }.takeIf { it.isNotEmpty() }?.sum()
            // Instagram reports no clicks and only Instagram reports saves, matching
            // recordMetricSnapshot.
            val pClicks = if (prov == SocialProviderType.INSTAGRAM) null else pSnaps.mapNotNull { it.clicks }.takeIf { it.isNotEmpty() }?.sum()
            val pSaves = if (prov == SocialProviderType.INSTAGRAM) pSnaps.mapNotNull { it.saves }.takeIf { it.isNotEmpty() }?.sum() else null
            // Followers take the largest observation, not a sum.
            val pFollowers = pSnaps.mapNotNull { it.followersCount }.maxOrNull()
            
            // Rate uses impressions, else reach; reactions count, or likes when reactions are
            // missing. Example: reactions null, likes 20, comments 5, impressions 1000 give 25 /
            // 1000, shown as 2.5.
            val pDenom = pImp ?: pReach
            val pEngRate = pDenom?.takeIf { it > 0 }?.let { d ->
                if (listOf(pReactions, pLikes, pComments, pShares, pClicks, pSaves).any { it != null }) {
                    val v = (pReactions ?: pLikes ?: 0) + (pComments ?: 0) + (pShares ?: 0) + (pClicks ?: 0) + (pSaves ?: 0)
                    (Math.round((v.toDouble() / d.toDouble()) * 10000.0) / 100.0)
                } else null
            }

            // Top post per channel by score; takeIf drops it when the best post has no signal, so
            // a channel with only zeros reports no top post.
            val topProvPost = agg.posts.maxByOrNull { post ->
                val s = agg.engagements.firstOrNull { it.postId == post.postId }?.let { eng -> eng.byProviderSnapshot[prov] ?: if (prov == SocialProviderType.LINKEDIN) eng.latestSnapshot else null }
                score(s)
            }?.takeIf { post ->
                val s = agg.engagements.firstOrNull { it.postId == post.postId }?.let { eng -> eng.byProviderSnapshot[prov] ?: if (prov == SocialProviderType.LINKEDIN) eng.latestSnapshot else null }
                hasSignal(s)
            }

            val analyticsCapabilityState = when (prov) {
                SocialProviderType.LINKEDIN -> agg.providerConfig.analyticsCapabilityState
                SocialProviderType.FACEBOOK -> agg.metaProviderConfig.facebookAnalyticsCapability
                SocialProviderType.INSTAGRAM -> agg.metaProviderConfig.instagramAnalyticsCapability
                else -> SocialMetricCapabilityState.NOT_AUTHORISED
            }
            val baseCap = analyticsCapabilityState
            
            // Each record is SUPPORTED when a value exists, otherwise the provider's analytics
            // capability; LinkedIn reach, Instagram clicks and non-Instagram saves are UNSUPPORTED
            // with null values.
            val normMetrics = listOf(
                SocialNormalisedMetricRecord(prov, SocialCanonicalMetricName.IMPRESSIONS, if (pImp != null) SocialMetricCapabilityState.SUPPORTED else baseCap, pImp?.toDouble(), window = "CURRENT_30D", observedAt = nowIso),
                SocialNormalisedMetricRecord(prov, SocialCanonicalMetricName.REACH, if (prov == SocialProviderType.LINKEDIN) SocialMetricCapabilityState.UNSUPPORTED else if (pReach != null) SocialMetricCapabilityState.SUPPORTED else baseCap, if (prov == SocialProviderType.LINKEDIN) null else pReach?.toDouble(), window = "CURRENT_30D", observedAt = nowIso),
                SocialNormalisedMetricRecord(prov, SocialCanonicalMetricName.REACTIONS, if (pReactions != null) SocialMetricCapabilityState.SUPPORTED else baseCap, pReactions?.toDouble(), window = "CURRENT_30D", observedAt = nowIso),
                SocialNormalisedMetricRecord(prov, SocialCanonicalMetricName.LIKES, if (pLikes != null) SocialMetricCapabilityState.SUPPORTED else baseCap, pLikes?.toDouble(), window = "CURRENT_30D", observedAt = nowIso),
                SocialNormalisedMetricRecord(prov, SocialCanonicalMetricName.COMMENTS, if (pComments != null) SocialMetricCapabilityState.SUPPORTED else baseCap, pComments?.toDouble(), window = "CURRENT_30D", observedAt = nowIso),
                SocialNormalisedMetricRecord(prov, SocialCanonicalMetricName.SHARES, if (pShares != null) SocialMetricCapabilityState.SUPPORTED else baseCap, pShares?.toDouble(), window = "CURRENT_30D", observedAt = nowIso),
                SocialNormalisedMetricRecord(prov, SocialCanonicalMetricName.CLICKS, if (prov == SocialProviderType.INSTAGRAM) SocialMetricCapabilityState.UNSUPPORTED else if (pClicks != null) SocialMetricCapabilityState.SUPPORTED else baseCap, if (prov == SocialProviderType.INSTAGRAM) null else pClicks?.toDouble(), window = "CURRENT_30D", observedAt = nowIso),
                SocialNormalisedMetricRecord(prov, SocialCanonicalMetricName.SAVES, if (prov != SocialProviderType.INSTAGRAM) SocialMetricCapabilityState.UNSUPPORTED else if (pSaves != null) SocialMetricCapabilityState.SUPPORTED else baseCap, if (prov == SocialProviderType.INSTAGRAM) pSaves?.toDouble() else null, window = "CURRENT_30D", observedAt = nowIso),
                SocialNormalisedMetricRecord(prov, SocialCanonicalMetricName.FOLLOWERS, if (pFollowers != null) SocialMetricCapabilityState.SUPPORTED else baseCap, pFollowers?.toDouble(), window = "CURRENT_30D", observedAt = nowIso),
                SocialNormalisedMetricRecord(prov, SocialCanonicalMetricName.ENGAGEMENT_RATE, if (pEngRate != null) SocialMetricCapabilityState.SUPPORTED else baseCap, pEngRate, pEngRate, "CURRENT_30D", nowIso)
            )

            SocialProviderPerformanceSummary(
                provider = prov,
                scheduledPostsCount = scheduledByChannel[prov] ?: 0,
                publishedPostsCount = publishedByChannel[prov] ?: 0,
                failedPostsCount = failedByChannel[prov] ?: 0,
                withheldCount = withheldByChannel[prov] ?: 0,
                impressions = pImp,
                reach = pReach,
                reactions = pReactions,
                likes = pLikes,
                comments = pComments,
                shares = pShares,
                clicks = pClicks,
                saves = pSaves,
                followers = pFollowers,
                topPostId = topProvPost?.postId,
                engagementRatePct = pEngRate,
                metrics = normMetrics
            )
        }

        // The overall top post uses headline snapshots; its signal test ignores reach.
        val topPost: SocialPost? = agg.posts.maxByOrNull { p -> score(snapshotsByPost[p.postId]) }?.takeIf { p ->
            val s = snapshotsByPost[p.postId]
            (s?.impressions ?: 0) > 0 || (s?.clicks ?: 0) > 0 || (s?.reactions ?: 0) > 0 || (s?.saves ?: 0) > 0
        }
        val topTheme = topPost?.contentTheme
        
        // The top channel uses the same weights as score, applied to channel totals.
        val topChannel = providerSummaries
            .filter { (it.impressions ?: 0) > 0 || (it.reactions ?: 0) > 0 || (it.clicks ?: 0) > 0 || (it.saves ?: 0) > 0 }
            .maxByOrNull { ((it.clicks ?: 0) * 10) + ((it.saves ?: 0) * 8) + ((it.reactions ?: 0) * 3) + ((it.comments ?: 0) * 5) + (it.impressions ?: 0) }
            ?.provider
            
        val engagementByChannel = providerSummaries.associate { it.provider to it.engagementRatePct }
        
        // Active slots are scheduled plus published counts. With no publication the summary
        // reports three prepared variants per post instead.
        val totalPublishedAcrossChannels = publishedByChannel.values.sum()
        val totalPlannedAcrossChannels = scheduledByChannel.values.sum() + publishedByChannel.values.sum() 
        val consistencySummary = if (totalPublishedAcrossChannels > 0) {
            "$totalPublishedAcrossChannels published / $totalPlannedAcrossChannels active channel slots across LinkedIn, Facebook, and Instagram."
        } else {
            "${scheduledByChannel.values.sum()} scheduled, ${agg.posts.size * 3} governed channel variants prepared across LinkedIn, Facebook, and Instagram (0 live publications until external OAuth credentials are admitted)."
        }
        
        // Sample size counts snapshots with at least one non-null normalised value.
        val observedSampleSize = allSnapshots.count { s -> s.normalisedMetrics.any { it.value != null } }

        val normalisedMetricsTotal = providerSummaries.flatMap { it.metrics }
        val normalisedPerf = SocialNormalisedPerformanceSummary(
            topChannel = topChannel,
            topPostId = topPost?.postId,
            topContentTheme = topTheme,
            engagementByChannel = engagementByChannel, 
            publishingConsistency = consistencySummary,
            observedSampleSize = observedSampleSize,
            providerSummaries = providerSummaries,
            normalisedMetrics = normalisedMetricsTotal
        )

        // Campaign figures sum the headline snapshots of the campaign's posts; the published count
        // uses the master state.
        val campaignPerf = agg.campaigns.map { c ->
            val campPosts = agg.posts.filter { it.campaignId == c.campaignId }
            val campSnaps = campPosts.mapNotNull { snapshotsByPost[it.postId] }
            SocialCampaignPerformanceSummary(
                campaignId = c.campaignId,
                campaignName = c.name,
                utmCampaign = c.utmCampaign,
                postsCount = campPosts.size,
                publishedPostsCount = campPosts.count { p -> p.state == SocialPostState.PUBLISHED },
                impressions = campSnaps.mapNotNull { it.impressions }.takeIf { it.isNotEmpty() }?.sum(),
                clicks = campSnaps.mapNotNull { it.clicks }.takeIf { it.isNotEmpty() }?.sum(),
                reactions = campSnaps.mapNotNull { it.reactions }.takeIf { it.isNotEmpty() }?.sum(),
                comments = campSnaps.mapNotNull { it.comments }.takeIf { it.isNotEmpty() }?.sum(),
                shares = campSnaps.mapNotNull { it.shares }.takeIf { it.isNotEmpty() }?.sum(),
                qualifiedSiteVisits = campSnaps.sumOf { it.qualifiedSiteVisits },
                attributedRegistrations = campSnaps.sumOf { it.attributedRegistrations },
                attributedCheckouts = campSnaps.sumOf { it.attributedCheckouts }
            )
        }

        val publishedCount = agg.posts.count { it.state == SocialPostState.PUBLISHED }
        
        // Previous-period values are fixed at 0 or null.
        val periodComparison = SocialPeriodComparisonSummary(
            currentPostsPublished = publishedCount,
            previousPostsPublished = 0,
            currentImpressions = totalImpressions,
            previousImpressions = null,
            currentClicks = totalClicks,
            previousClicks = null,
            currentEngagementRatePct = overallEngRate,
            previousEngagementRatePct = null,
            comparisonNote = if (totalImpressions == null) "Impressions, reach, clicks, and saves report explicit capability states (LinkedIn=${agg.providerConfig.analyticsCapabilityState}, Facebook=${agg.metaProviderConfig.facebookAnalyticsCapability}, Instagram=${agg.metaProviderConfig.instagramAnalyticsCapability}) with NULL values when unknown." else "Measured across $publishedCount published post(s) in the current 30-day window."
        )

        val learnings = mutableListOf<SocialLearningRecommendation>()

        // Counts masters whose quality result is PASS.
        val passingPosts = agg.posts.count { it.qualityResult == "PASS" }
        val qualityTitle = "Multichannel Quality & Factual Claim Parity ($passingPosts/${agg.posts.size} master posts passing)"
        // Slots count at least one per post even when it has no variants.
        val variantSlots = agg.posts.sumOf { it.variants.size.coerceAtLeast(1) }
        val qualitySummary = "$passingPosts of ${agg.posts.size} master posts and their LinkedIn, Facebook, and Instagram variants pass brand checks and factual claim parity."
        learnings.add(
            SocialLearningRecommendation(
                recommendationId = "slearn-quality-gate",
                category = "CHANNEL_ADAPTATION_GOVERNANCE",
                provider = null,
                sampleSize = variantSlots,
                headline = qualityTitle,
                metricWindowRef = "window://current-30d/quality-gate",
                underlyingObservations = listOf(
                    "masterPosts=${agg.posts.size}",
                    "channelVariants=${agg.posts.sumOf { it.variants.size }}",
                    "claimsParityEnforced=true"
                ),
                evidenceSummary = qualitySummary,
                recommendedAdjustment = "Maintain channel-adapted voice (LinkedIn executive brief, Facebook conversational company update, Instagram visual-first caption) while keeping identical factual claims (NZ\$299/month excl. GST).",
                derivedFromPostIds = agg.posts.map { it.postId },
                generatedAt = nowIso
            )
        )

        // With a top post, an observation-only entry describes its metrics; without one, an
        // INSUFFICIENT_DATA entry reports the capability states.
        if (topPost != null) {
            val snap = snapshotsByPost[topPost.postId]
            learnings.add(
                SocialLearningRecommendation(
                    recommendationId = "slearn-top-theme",
                    category = "OBSERVATION_ONLY",
                    provider = topChannel ?: SocialProviderType.LINKEDIN,
                    sampleSize = normalisedPerf.observedSampleSize,
                    headline = "Observed post metrics: ${topPost.contentTheme}",
                    metricWindowRef = "window://current-30d/post/${topPost.postId}",
                    underlyingObservations = listOf(
                        "postId=${topPost.postId}",
                        "theme=${topPost.contentTheme}",
                        "impressions=${snap?.impressions}",
                        "clicks=${snap?.clicks}",
                        "reactions=${snap?.reactions}"
                    ),
                    evidenceSummary = "Post '${topPost.title}' recorded observed impressions=${snap?.impressions ?: 0}, clicks=${snap?.clicks ?: 0}, reactions=${snap?.reactions ?: 0}, qualifiedSiteVisits=${snap?.qualifiedSiteVisits ?: 0} (sampleSize=${normalisedPerf.observedSampleSize}; descriptive observation only, no causal claim).",
                    recommendedAdjustment = "INSUFFICIENT_DATA: collect comparable provider observations before changing channel mix, post type or publishing time.",
                    derivedFromPostIds = listOf(topPost.postId),
                    generatedAt = nowIso
                )
            )
        } else {
            learnings.add(
                SocialLearningRecommendation(
                    recommendationId = "slearn-zero-fabrication",
                    category = "INSUFFICIENT_DATA",
                    provider = null,
                    sampleSize = 0,
                    headline = "INSUFFICIENT_DATA: no observed provider performance",
                    metricWindowRef = "window://current-30d/provider-capability",
                    underlyingObservations = listOf(
                        "linkedInAnalytics=${agg.providerConfig.analyticsCapabilityState}",
                        "facebookAnalytics=${agg.metaProviderConfig.facebookAnalyticsCapability}",
                        "instagramAnalytics=${agg.metaProviderConfig.instagramAnalyticsCapability}",
                        "observedSampleSize=0"
                    ),
                    evidenceSummary = "Observed sampleSize=0 across LinkedIn (${agg.providerConfig.analyticsCapabilityState}), Facebook (${agg.metaProviderConfig.facebookAnalyticsCapability}), and Instagram (${agg.metaProviderConfig.instagramAnalyticsCapability}). Unsupported or unauthorised metrics remain NULL.",
                    recommendedAdjustment = "Execute SOCIAL_PUBLISH_DRY_RUN across LinkedIn, Facebook, and Instagram to pre-validate staggered campaign schedules while external OAuth tokens are provisioned.",
                    derivedFromPostIds = agg.posts.map { it.postId },
                    generatedAt = nowIso
                )
            )
        }

        // Capability fallbacks pair each total with one provider: impressions and clicks with
        // LinkedIn, reach with Facebook, saves with Instagram.
        return SocialAnalyticsOverview(
            tenantId = agg.tenantId,
            postsTotalCount = agg.posts.size,
            postsPublishedCount = publishedCount,
            postsScheduledCount = agg.posts.count { it.state == SocialPostState.SCHEDULED },
            postsApprovedCount = agg.posts.count { it.state == SocialPostState.APPROVED },
            postsWithheldCount = agg.posts.count { it.state == SocialPostState.WITHHELD },
            scheduledByChannel = scheduledByChannel,
            publishedByChannel = publishedByChannel,
            failedByChannel = failedByChannel,
            withheldByChannel = withheldByChannel,
            totalImpressions = totalImpressions,
            impressionsCapability = if (totalImpressions != null) SocialMetricCapabilityState.SUPPORTED else agg.providerConfig.analyticsCapabilityState,
            totalReach = totalReach,
            reachCapability = if (totalReach != null) SocialMetricCapabilityState.SUPPORTED else agg.metaProviderConfig.facebookAnalyticsCapability,
            totalClicks = totalClicks,
            clicksCapability = if (totalClicks != null) SocialMetricCapabilityState.SUPPORTED else agg.providerConfig.analyticsCapabilityState,
            totalSaves = totalSaves,
            savesCapability = if (totalSaves != null) SocialMetricCapabilityState.SUPPORTED else agg.metaProviderConfig.instagramAnalyticsCapability,
            totalReactions = totalReactions,
            totalComments = totalComments,
            totalShares = totalShares,
            overallEngagementRatePct = overallEngRate,
            topPerformingPostId = topPost?.postId,
            topPerformingTheme = topTheme,
            topPerformingChannel = topChannel,
            campaignPerformance = campaignPerf,
            periodComparison = periodComparison,
            normalisedPerformance = normalisedPerf,
            learningRecommendations = learnings,
            truthfulnessNotice = "Every metric records provider, metric, availability (SUPPORTED, UNSUPPORTED, NOT_AUTHORISED), value (NULL when unknown), window, and observedAt. Zero is never used when real state is unknown.",
            generatedAt = nowIso
        )
    }

    // Collects conflicts for a candidate post time on one provider: the per-day limit and the minimum spacing.
    private fun checkFrequencyPolicy(
        agg: StoredSocialPlatformAggregate,
        targetPostId: String,
        candidateInstant: Instant,
        provider: SocialProviderType = SocialProviderType.LINKEDIN
    ): List<String> {
        val chCtrl = agg.founderControls.perChannelControls[provider]
        // A channel control's policy replaces the global policy entirely.
        val policy: SocialFrequencyPolicy = chCtrl?.frequencyPolicy ?: agg.founderControls.frequencyPolicy
        val issues = ArrayList<String>()
        // Days are UTC dates, so both limits ignore the timezone stored on a schedule.
        val candidateDate = candidateInstant.atZone(ZoneOffset.UTC).toLocalDate()
        // Only scheduled, publishing or published work counts; drafts, approvals, failed and
        // cancelled posts do not.
        val active = setOf(SocialPostState.SCHEDULED, SocialPostState.PUBLISHING, SocialPostState.PUBLISHED)

        // The target post is excluded, so rescheduling a post never counts its own slot.
        val otherActiveSameDay = agg.posts.count { p ->
            if (p.postId == targetPostId) return@count false
            val v = p.variants.firstOrNull { it.provider == provider }
            if (v != null) {
                if (v.state !in active) return@count false
                val ts = v.schedule?.scheduledAt ?: v.publishedAt
                runCatching {
                    if (ts != null) Instant.parse(ts).atZone(ZoneOffset.UTC).toLocalDate() else null
                }.getOrNull() == candidateDate
            } else if (provider == SocialProviderType.LINKEDIN) {
                // Posts without a variant for the provider fall back to the post-level state on LinkedIn.
                if (p.state !in active) return@count false
                val ts = p.schedule?.scheduledAt ?: p.publication?.publishedAt
                runCatching {
                    if (ts != null) Instant.parse(ts).atZone(ZoneOffset.UTC).toLocalDate() else null
                }.getOrNull() == candidateDate
            } else false
        }

        // Example: maxPostsPerDay 3 with two other posts on that UTC day passes; with three it
        // fails.
        if (otherActiveSameDay >= policy.maxPostsPerDay) {
            issues.add(
                "Exceeds maxPostsPerDay=${policy.maxPostsPerDay} for ${provider.name} on $candidateDate " +
                    "($otherActiveSameDay already scheduled/published)."
            )
        }

        // Example: spacing of 180 minutes is 10800 seconds; another post 2 hours away differs by
        // 7200 seconds and adds an issue, one 3 hours away does not. Each conflicting post adds
        // its own message.
        val minSpacingSec = policy.minimumSpacingMinutes * 60L
        agg.posts.forEach { other ->
            if (other.postId == targetPostId) return@forEach
            val v = other.variants.firstOrNull { it.provider == provider }
            val scheduledAt: String? = if (v != null && v.state in active) (v.schedule?.scheduledAt ?: v.publishedAt)
                else if (provider == SocialProviderType.LINKEDIN && other.state in active) (other.schedule?.scheduledAt ?: other.publication?.publishedAt)
                else null
            if (scheduledAt == null) return@forEach
            val otherInst = runCatching { Instant.parse(scheduledAt) }.getOrNull() ?: return@forEach
            val diffSec = abs(candidateInstant.epochSecond - otherInst.epochSecond)
            if (diffSec < minSpacingSec) {
                issues.add(
                    "Violates minimumSpacingMinutes=${policy.minimumSpacingMinutes} on ${provider.name} relative " +
                        "to post ${other.postId} ($scheduledAt)."
                )
            }
        }

        return issues
    }

    /**
     * Builds the seeded social platform aggregate for a tenant: default founder controls, channels,
     * accounts, the campaign, plan, assets, posts, engagements and the initial audit event.
     */
    private fun seedDefaultAggregate(tenantId: String): StoredSocialPlatformAggregate {
        val nowIso = clock().toString()
        val today = LocalDate.ofInstant(clock(), ZoneOffset.UTC)
        // Connection status with no stored configuration, as the connectors see the tenant before
        // any connect.
        val providerConfig = connector.connectionStatus(tenantId, null)
        val metaConfig = facebookConnector.metaConnectionStatus(tenantId, null)

        // Each channel starts enabled and APPROVAL_REQUIRED; Instagram gets a frequency policy of
        // its own.
        val defaultPerChannelControls = mapOf(
            SocialProviderType.LINKEDIN to SocialChannelFounderControl(
                provider = SocialProviderType.LINKEDIN,
                enabled = true,
                publishMode = SocialPublishMode.APPROVAL_REQUIRED,
                frequencyPolicy = SocialFrequencyPolicy(3, 180, 22, 6)
            ),
            SocialProviderType.FACEBOOK to SocialChannelFounderControl(
                provider = SocialProviderType.FACEBOOK,
                enabled = true,
                publishMode = SocialPublishMode.APPROVAL_REQUIRED,
                frequencyPolicy = SocialFrequencyPolicy(3, 180, 22, 6)
            ),
            SocialProviderType.INSTAGRAM to SocialChannelFounderControl(
                provider = SocialProviderType.INSTAGRAM,
                enabled = true,
                publishMode = SocialPublishMode.APPROVAL_REQUIRED,
                frequencyPolicy = SocialFrequencyPolicy(2, 240, 22, 6)
            )
        )

        // The 'system-default' marker here is the value loadSocialPlatformState compares updatedBy
        // against before applying the environment publish mode.
        val controls = SocialFounderControlConfig(
            tenantId,
            SocialPublishMode.APPROVAL_REQUIRED,
            false,
            true,
            false,
            false,
            emptyList(),
            SocialFrequencyPolicy(3, 180, 22, 6),
            defaultPerChannelControls,
            SocialCanonicalTheme.entries.map { it.displayName },
            "system-default",
            nowIso
        )

        // No existing channels, so the default ids and names are used.
        val channels = ensureMultiChannelList(tenantId, emptyList(), controls, nowIso)

        val accounts = ensureMultiChannelAccounts(
            tenantId = tenantId,
            channels = channels,
            linkedInProviderConfig = providerConfig,
            metaProviderConfig = metaConfig,
            now = nowIso
        )

        // first{} cannot fail here because both helpers always return a LinkedIn entry.
        val linkedInChannel = channels.first { it.provider == SocialProviderType.LINKEDIN }
        val linkedInAccount = accounts.first { it.provider == SocialProviderType.LINKEDIN }

        // Fixed ids make the seed the same for each tenant.
        val campaign = SocialCampaign(
            campaignId = "camp-calder-nz-launch-2026",
            tenantId = tenantId,
            name = "CALDER CFO Commercial Launch (NZ\$299/mo excl. GST)",
            objective = "Drive qualified founder and CFO discovery for CALDER 12-month cash forecasting, scenario modeling, and CFO Board Packs across LinkedIn, Facebook, and Instagram.",
            contentTheme = SocialCanonicalTheme.PRODUCT_CAPABILITY.displayName,
            targetAudience = "NZ Founder-Led SMEs, CEOs, and Fractional CFOs",
            utmSource = "linkedin",
            utmMedium = "organic_social",
            utmCampaign = "calder_cfo_nz_launch_2026",
            utmContent = "company_page_post",
            landingPageUrl = "https://www.brandhq.example/register?returnTo=%2Fportal%2Fbilling",
            status = "ACTIVE",
            startDate = today.toString(),
            createdAt = nowIso,
            updatedAt = nowIso
        )

        val plan = SocialContentPlan(
            planId = "splan-calder-q4-authority",
            tenantId = tenantId,
            title = "COLTER & CALDER Multichannel Executive Authority Cadence",
            cadenceSummary = "Governed multichannel posts across LinkedIn (professional brief), Facebook (conversational company update), and Instagram (visual-first caption).",
            themes = listOf(
                SocialCanonicalTheme.PRODUCT_CAPABILITY.displayName,
                SocialCanonicalTheme.GOVERNED_AI_EXECUTIVES.displayName,
                SocialCanonicalTheme.CUSTOMER_EDUCATION.displayName,
                SocialCanonicalTheme.TECHNICAL_PROOF.displayName
            ),
            targetPostsPerWeek = 3,
            campaignIds = listOf(campaign.campaignId),
            status = "ACTIVE",
            createdAt = nowIso,
            updatedAt = nowIso
        )

        val assets = listOf(
            SocialAsset(
                assetId = "asset-colter-calder-board-pack-card",
                tenantId = tenantId,
                assetType = "PRODUCT_VISUAL",
                title = "CALDER 12-Month Cash Forecast & CFO Board Pack Overview Card",
                source = "COLTER_BRAND_LIBRARY",
                approvalStatus = "APPROVED",
                rightsVerified = true,
                altText = "CALDER CFO workspace showing 12-month cash flow forecast, scenario comparison, and downloadable CFO Board Pack.",
                widthPx = 1200,
                heightPx = 627,
                mimeType = "image/png",
                checksumSha256 = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08",
                storageRef = "https://brandhq.example/assets/social/calder-board-pack-card-v1.png",
                createdAt = nowIso
            ),
            SocialAsset(
                assetId = "asset-colter-governed-executives-architecture",
                tenantId = tenantId,
                assetType = "ARCHITECTURE_DIAGRAM",
                title = "COLTER Governed Digital Executive Operating System Card",
                source = "APPROVED_DESIGN_SYSTEM",
                approvalStatus = "APPROVED",
                rightsVerified = true,
                altText = "COLTER governed digital executive architecture showing CALDER CFO, EZRA Brand Officer, and ARIA Growth Officer.",
                widthPx = 1200,
                heightPx = 627,
                mimeType = "image/png",
                checksumSha256 = "60303ae22b998861bce3b28f33eec1be758a213c86c93c076dbe9f558c11c752",
                storageRef = "https://brandhq.example/assets/social/colter-governed-executives-card-v1.png",
                createdAt = nowIso
            )
        )

        val targetUrl = "https://www.brandhq.example/register?returnTo=%2Fportal%2Fbilling&utm_source=linkedin&utm_medium=organic_social&utm_campaign=calder_cfo_nz_launch_2026"
        val defaultEvidenceRefs = listOf(
            "colter://capability/calder-xero-csv-forecast-board-pack",
            "colter://pricing/exec-calder/nzd-29900-month-excl-gst",
            "colter://brand/governed-executive-architecture"
        )

        // Each seed post: (postId, theme, title) to (hook, body)
        val seedDefs = listOf(
            Triple(
                "spost-calder-cash-forecast-01",
                SocialCanonicalTheme.PRODUCT_CAPABILITY.displayName,
                "Board-Ready Cash Forecasting and CFO Board Packs for NZ SMEs"
            ) to (
                "Most growing businesses do not lack accounting data. They lack a forward-looking 12-month cash and scenario view before board and hiring decisions are made." to
                    "Accounting software records what happened last month. When a founder or CEO needs to decide whether to hire, absorb a supplier cost increase, or weather a slower sales quarter, backward-looking reports are not enough.\n\nCALDER, COLTER's digital Chief Financial Officer, turns your existing Xero export or CSV transaction ledger into a live financial control workspace:\n1. Reconciles imported revenue and operating expense lines into a clean cash baseline.\n2. Projects a 12-month cash flow and margin forecast.\n3. Compares hiring, revenue shift, and cost-adjustment scenarios side by side.\n4. Generates downloadable HTML and PDF CFO Board Packs for leadership and board meetings.\n\nCALDER is commercially available now at NZ\$299/month excluding applicable GST (NZ\$343.85/month including 15% GST for New Zealand customers)."
                ),
            Triple(
                "spost-calder-scenario-modeling-02",
                SocialCanonicalTheme.GOVERNED_AI_EXECUTIVES.displayName,
                "Scenario Modeling Before You Commit New Operating Spend"
            ) to (
                "Every hiring plan or expansion commitment changes your cash runway. The right time to test the downside case is before you sign the commitment." to
                    "Finance leaders and founders frequently ask three questions before a board meeting:\n1. What happens to our 12-month cash balance if revenue lands 15% below plan?\n2. Can our operating margin support two additional hires this quarter?\n3. How do we present those trade-offs clearly to directors and lenders?\n\nWith CALDER, you upload your Xero or CSV financial export, run side-by-side cash and margin scenarios, and export a structured HTML or PDF CFO Board Pack in minutes.\n\nAvailable now on COLTER at NZ\$299/month excluding applicable GST (NZ\$343.85/month including 15% GST for New Zealand customers)."
                ),
            Triple(
                "spost-calder-board-pack-03",
                SocialCanonicalTheme.CUSTOMER_EDUCATION.displayName,
                "From Raw Xero Export to Director-Ready CFO Board Pack"
            ) to (
                "Monthly board reporting should not require three days of manual spreadsheet copy-pasting every month." to
                    "CALDER standardizes monthly financial governance for SMEs and fractional CFOs:\n1. Import your Xero export or CSV transaction ledger into an isolated company workspace.\n2. Review automated cash, revenue, and expense reconciliation.\n3. Inspect 12-month cash flow projections and scenario sensitivities.\n4. Download a clean HTML or PDF CFO Board Pack ready for executive and board review.\n\nCALDER is live at NZ\$299/month excluding applicable GST (NZ\$343.85/month including 15% GST for New Zealand customers)."
                )
        )

        // Each entry destructures as ((postId, theme, title), (hook, body)); all seed posts share
        // the same claims and evidence references.
        val posts = seedDefs.mapIndexed { idx, (meta, copyPair) ->
            val (postId, theme, title) = meta
            val (hook, body) = copyPair

            val claims = listOf(
                "CALDER reconciles Xero exports and CSV transaction ledgers into a 12-month cash flow and margin forecast.",
                "CALDER generates side-by-side scenario comparisons and downloadable HTML and PDF CFO Board Packs.",
                "CALDER is commercially available at NZ\$299/month excluding applicable GST."
            )

            // Seed posts are scored like any other post, but their state is set to
            // READY_FOR_APPROVAL whatever the verdict.
            val quality = qualityGate.evaluatePost(
                title = title,
                hook = hook,
                body = body,
                targetUrl = targetUrl,
                claims = claims,
                evidenceRefs = defaultEvidenceRefs
            )

            // Only the first seed post carries an image asset.
            val format = if (idx == 0) SocialPostFormat.TEXT_IMAGE else SocialPostFormat.TEXT_LINK

            val version1 = SocialPostVersion(
                versionNumber = 1,
                title = title,
                hook = hook,
                body = body,
                callToAction = "Explore CALDER CFO at NZ\$299/month excluding applicable GST",
                targetUrl = targetUrl,
                hashtags = listOf("#Colter", "#CalderCFO", "#CashFlowForecasting", "#NZBusiness"),
                format = format,
                assetIds = if (idx == 0) listOf("asset-colter-calder-board-pack-card") else emptyList(),
                claims = claims,
                evidenceRefs = defaultEvidenceRefs,
                qualityEvaluation = quality,
                editedBy = "ezra",
                createdAt = nowIso
            )

            // Seed post n, counting from 0, is scheduled n + 1 days after today at 09:00 UTC, with
            // status PENDING_APPROVAL.
            val schedAt = today.plusDays((idx + 1).toLong()).atTime(9, 0).toInstant(ZoneOffset.UTC).toString()

            val basePost = SocialPost(
                postId = postId,
                tenantId = tenantId,
                channelId = linkedInChannel.channelId,
                accountId = linkedInAccount.accountId,
                campaignId = campaign.campaignId,
                planId = plan.planId,
                contentTheme = theme,
                format = format,
                title = title,
                hook = version1.hook,
                body = version1.body,
                callToAction = version1.callToAction,
                targetUrl = version1.targetUrl,
                hashtags = version1.hashtags,
                assetIds = version1.assetIds,
                claims = version1.claims,
                evidenceRefs = version1.evidenceRefs,
                unverifiedClaims = quality.unverifiedClaims,
                qualityResult = quality.qualityResult,
                qualityEvaluation = quality,
                state = SocialPostState.READY_FOR_APPROVAL,
                currentVersion = 1,
                versions = listOf(version1),
                schedule = SocialSchedule(
                    scheduleId = "ssched-seed-${idx + 1}",
                    postId = postId,
                    tenantId = tenantId,
                    provider = SocialProviderType.LINKEDIN,
                    channelId = linkedInChannel.channelId,
                    scheduledAt = schedAt,
                    timezone = "Pacific/Auckland",
                    status = "PENDING_APPROVAL"
                ),
                idempotencyKey = computeIdempotencyKey(tenantId, postId, 1, title, body),
                createdBy = "ezra",
                createdAt = nowIso,
                updatedAt = nowIso
            )

            // Variants are built at once, so the stored seed already has all three.
            ensurePostHasMultichannelVariants(tenantId, basePost, channels, accounts, assets)
        }

        // Connector snapshots with no external id, as in createSocialPost.
        val engagements = posts.map { p ->
            val liSnap = connector.retrieveEngagementAndMetrics(tenantId, p.postId, null, providerConfig).snapshot
            val fbSnap = facebookConnector.retrieveChannelEngagementAndMetrics(tenantId, SocialProviderType.FACEBOOK, p.postId, null, metaConfig).snapshot
            val igSnap = instagramConnector.retrieveChannelEngagementAndMetrics(tenantId, SocialProviderType.INSTAGRAM, p.postId, null, metaConfig).snapshot

            SocialEngagement(
                postId = p.postId,
                tenantId = tenantId,
                latestSnapshot = liSnap,
                providerSnapshots = mapOf(
                    SocialProviderType.LINKEDIN to liSnap,
                    SocialProviderType.FACEBOOK to fbSnap,
                    SocialProviderType.INSTAGRAM to igSnap
                )
            )
        }

        val initialAudit = buildAuditEvent(
            tenantId = tenantId,
            actorId = "ezra",
            entityId = "social-platform-$tenantId",
            action = "SOCIAL_PLATFORM_INITIALISED",
            result = "READY_FOR_APPROVAL",
            details = "Seeded ${posts.size} quality-verified multichannel posts across LinkedIn (${providerConfig.scopeReadiness}), Facebook (${metaConfig.facebookReadiness}), and Instagram (${metaConfig.instagramReadiness})."
        )

        return StoredSocialPlatformAggregate(
            tenantId = tenantId,
            channels = channels,
            accounts = accounts,
            providerConfig = providerConfig,
            metaProviderConfig = metaConfig,
            founderControls = controls,
            contentPlans = listOf(plan),
            campaigns = listOf(campaign),
            assets = assets,
            posts = posts,
            engagements = engagements,
            comments = emptyList(),
            dryRuns = emptyList(),
            auditTrail = listOf(initialAudit),
            updatedAt = nowIso
        )
    }

    // Returns exactly three channels, LinkedIn, Facebook and Instagram in that order, whatever is
    // stored. Stored ids, names, types and creation times are kept; enabled is recomputed from the
    // founder controls and updatedAt reset on every call. Several stored channels for one provider
    // resolve to the last.
    private fun ensureMultiChannelList(
        tenantId: String,
        existingChannels: List<SocialChannel>,
        founderControls: SocialFounderControlConfig,
        updatedAt: String
    ): List<SocialChannel> {
        val byProvider = existingChannels.associateBy { it.provider }
        return listOf(
            Triple(SocialProviderType.LINKEDIN, "sch-linkedin-$tenantId", Pair("COLTER LinkedIn Company Page", "COMPANY_PAGE")),
            Triple(SocialProviderType.FACEBOOK, "sch-facebook-$tenantId", Pair("COLTER Facebook Company Page", "FACEBOOK_PAGE")),
            Triple(SocialProviderType.INSTAGRAM, "sch-instagram-$tenantId", Pair("COLTER Instagram Business Account", "INSTAGRAM_BUSINESS"))
        ).map { (prov, defaultId, nameAndType) ->
            val existing = byProvider[prov]
            val chCtrl = founderControls.perChannelControls[prov]
            // Example: channelEnabled true, no global pause and an Instagram control with enabled
            // false: only Instagram is disabled. A provider without a control follows the global
            // flags.
            val isEnabled = founderControls.channelEnabled &&
                !founderControls.globalPause &&
                (chCtrl?.enabled ?: true)

            SocialChannel(
                channelId = existing?.channelId ?: defaultId,
                tenantId = tenantId,
                provider = prov,
                displayName = existing?.displayName ?: nameAndType.first,
                channelType = existing?.channelType ?: nameAndType.second,
                enabled = isEnabled,
                createdAt = existing?.createdAt ?: updatedAt,
                updatedAt = updatedAt
            )
        }
    }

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
        // Channels are looked up by provider; a missing channel falls back to the default channel
        // id pattern.
        val linkedInChannel = channels.firstOrNull { it.provider == SocialProviderType.LINKEDIN }
        val facebookChannel = channels.firstOrNull { it.provider == SocialProviderType.FACEBOOK }
        val instagramChannel = channels.firstOrNull { it.provider == SocialProviderType.INSTAGRAM }
        // Account ids are fixed per tenant and provider, so rebuilding the list keeps them stable.
        val accountId = "sacc-linkedin-$tenantId"
        val linkedInReadiness = linkedInProviderConfig.scopeReadiness
        val facebookAccountId = "sacc-facebook-$tenantId"
        val instagramAccountId = "sacc-instagram-$tenantId"
        return listOf(
            SocialAccount(
                accountId = accountId,
                tenantId = tenantId,
                channelId = linkedInChannel?.channelId ?: "sch-linkedin-$tenantId",
                provider = SocialProviderType.LINKEDIN,
                organizationUrn = linkedInProviderConfig.organizationUrn,
                organizationName = "EXAMPLE BRAND",
                companyPageUrl = "https://www.linkedin.com/company/examplebrand/",
                connectionState = linkedInProviderConfig.connectionHealth,
                scopeReadiness = linkedInReadiness,
                grantedPermissions = linkedInProviderConfig.grantedScopes,
                pageAdminVerified = linkedInReadiness == LinkedInScopeReadiness.READY,
                publishingCapability = linkedInProviderConfig.publishingCapabilityState,
                analyticsCapability = linkedInProviderConfig.analyticsCapabilityState,
                customerStatusMessage = linkedInProviderConfig.customerStatusMessage,
                lastVerifiedAt = linkedInProviderConfig.lastVerifiedAt
            ),
            SocialAccount(
                accountId = facebookAccountId,
                tenantId = tenantId,
                channelId = facebookChannel?.channelId ?: "sch-facebook-$tenantId",
                provider = SocialProviderType.FACEBOOK,
                organizationUrn = metaProviderConfig.facebookPageId,
                organizationName = metaProviderConfig.facebookPageName,
                companyPageUrl = "https://www.facebook.com/examplebrand",
                externalAccountId = metaProviderConfig.facebookPageId,
                connectionState = metaProviderConfig.connectionHealth,
                scopeReadiness = when (metaProviderConfig.facebookReadiness) {
                    // Facebook maps only PAGE_ADMIN_REQUIRED to ORG_ADMIN_REQUIRED;
                    // INSTAGRAM_ACCOUNT_NOT_LINKED becomes NO_SCOPES for Facebook but
                    // ORG_ADMIN_REQUIRED for Instagram below.
                    MetaScopeReadiness.READY -> LinkedInScopeReadiness.READY
                    MetaScopeReadiness.NOT_AUTHENTICATED -> LinkedInScopeReadiness.NOT_AUTHENTICATED
                    MetaScopeReadiness.TOKEN_EXPIRED -> LinkedInScopeReadiness.TOKEN_EXPIRED
                    MetaScopeReadiness.PAGE_ADMIN_REQUIRED -> LinkedInScopeReadiness.ORG_ADMIN_REQUIRED
                    else -> LinkedInScopeReadiness.NO_SCOPES
                },
                metaScopeReadiness = metaProviderConfig.facebookReadiness,
                grantedPermissions = metaProviderConfig.grantedPermissions,
                pageAdminVerified = metaProviderConfig.pageAdminVerified,
                instagramAccountLinked = metaProviderConfig.instagramAccountLinked,
                publishingCapability = metaProviderConfig.facebookPublishingCapability,
                analyticsCapability = metaProviderConfig.facebookAnalyticsCapability,
                customerStatusMessage = metaProviderConfig.customerStatusMessage,
                lastVerifiedAt = metaProviderConfig.lastVerifiedAt ?: now
            ),
            SocialAccount(
                accountId = instagramAccountId,
                tenantId = tenantId,
                channelId = instagramChannel?.channelId ?: "sch-instagram-$tenantId",
                provider = SocialProviderType.INSTAGRAM,
                organizationUrn = metaProviderConfig.instagramAccountId,
                organizationName = metaProviderConfig.instagramHandle,
                companyPageUrl = "https://www.instagram.com/examplebrand",
                externalAccountId = metaProviderConfig.instagramAccountId,
                connectionState = metaProviderConfig.connectionHealth,
                scopeReadiness = when (metaProviderConfig.instagramReadiness) {
                    MetaScopeReadiness.READY -> LinkedInScopeReadiness.READY
                    MetaScopeReadiness.NOT_AUTHENTICATED -> LinkedInScopeReadiness.NOT_AUTHENTICATED
                    MetaScopeReadiness.TOKEN_EXPIRED -> LinkedInScopeReadiness.TOKEN_EXPIRED
                    MetaScopeReadiness.PAGE_ADMIN_REQUIRED,
                    MetaScopeReadiness.INSTAGRAM_ACCOUNT_NOT_LINKED -> LinkedInScopeReadiness.ORG_ADMIN_REQUIRED
                    else -> LinkedInScopeReadiness.NO_SCOPES
                },
                metaScopeReadiness = metaProviderConfig.instagramReadiness,
                grantedPermissions = metaProviderConfig.grantedPermissions,
                pageAdminVerified = metaProviderConfig.pageAdminVerified,
                instagramAccountLinked = metaProviderConfig.instagramAccountLinked,
                publishingCapability = metaProviderConfig.instagramPublishingCapability,
                analyticsCapability = metaProviderConfig.instagramAnalyticsCapability,
                customerStatusMessage = metaProviderConfig.customerStatusMessage,
                lastVerifiedAt = metaProviderConfig.lastVerifiedAt ?: now
            )
        )
    }

  // Ensures one variant per provider. Existing variants keep content and state, with only channel,
  // account and asset-rights flag refreshed; missing ones are generated from the master with
  // channel-specific format, copy, hashtags, call to action and UTM source. Channel states are
  // rebuilt on every call. It runs on nearly every read and write, so generated ids and keys are
  // deterministic.
  private fun ensurePostHasMultichannelVariants(
    tenantId: String,
    post: SocialPost,
    channels: List<SocialChannel>,
    accounts: List<SocialAccount>,
    assets: List<SocialAsset>
  ): SocialPost {
    val nowIso = clock().toString()
    // Keyed by provider; a duplicate provider keeps the last variant.
    val existingByProvider = post.variants.associateBy { it.provider }

    // Instagram needs a visual: with no master assets it borrows the first approved,
    // rights-verified tenant asset, if any.
    val defaultVisualAssetIds = post.assetIds.ifEmpty {
      val firstApprovedAsset = assets.firstOrNull { it.approvalStatus == "APPROVED" && it.rightsVerified }
      if (firstApprovedAsset != null) listOf(firstApprovedAsset.assetId) else emptyList()
    }

    val builtVariants = listOf(
      SocialProviderType.LINKEDIN,
      SocialProviderType.FACEBOOK,
      SocialProviderType.INSTAGRAM
    ).map { prov ->
      val existingVariant = existingByProvider[prov]
      val channelId = channels.find { it.provider == prov }?.channelId ?: "sch-${prov.name.lowercase()}-$tenantId"
      val accountId = accounts.find { it.provider == prov }?.accountId ?: "sacc-${prov.name.lowercase()}-$tenantId"

      if (existingVariant != null) {
        // Asset rights are checked again on every call, so revoking an asset's approval updates
        // existing variants.
        val baseAssetValidation = qualityGate.validateAssets(existingVariant.format, existingVariant.assetIds, assets)
        val connectorAssetIssues = if (prov != SocialProviderType.LINKEDIN) {
          facebookConnector.validateChannelRequirements(prov, post, existingVariant, assets)
        } else emptyList()

        existingVariant.copy(
          channelId = channelId,
          accountId = accountId,
          assetRightsVerified = baseAssetValidation.first && connectorAssetIssues.isEmpty()
        )
      } else {
        // Instagram is always IMAGE_CAPTION; Facebook turns IMAGE_CAPTION into TEXT_IMAGE;
        // LinkedIn keeps the master format.
        val variantFormat = when (prov) {
          SocialProviderType.LINKEDIN -> post.format
          SocialProviderType.FACEBOOK -> if (post.format == SocialPostFormat.IMAGE_CAPTION) SocialPostFormat.TEXT_IMAGE else post.format
          SocialProviderType.INSTAGRAM -> SocialPostFormat.IMAGE_CAPTION
          else -> post.format
        }

        // LinkedIn copy is the master's; Facebook and Instagram get prefixed and suffixed copy,
        // passed through sanitizeCopy.
        val (variantHook, variantBody) = when (prov) {
          SocialProviderType.LINKEDIN -> Pair(post.hook, post.body)
          SocialProviderType.FACEBOOK -> Pair(
            sanitizeCopy("Practical finance visibility for NZ founders and leadership teams: ${post.hook}"),
            sanitizeCopy("${post.body}\n\nHow is your team currently preparing 12-month cash flow and scenario views before board decisions?")
          )
          SocialProviderType.INSTAGRAM -> Pair(
            sanitizeCopy("Visual-First Executive Brief: ${post.title}."),
            sanitizeCopy("${post.hook}\n\n${post.body}\n\nReview the full ARDENT CFO workflow at ardent.example (link in bio).")
          )
          else -> Pair(post.hook, post.body)
        }

        val variantAssetIds = if (prov == SocialProviderType.INSTAGRAM) defaultVisualAssetIds else post.assetIds

        // Example: a master with #A #B #C #D gives LinkedIn all four, Facebook #A #B #C, and
        // Instagram the four plus three fixed tags, de-duplicated, at most eight.
        val variantHashtags = when (prov) {
          SocialProviderType.LINKEDIN -> post.hashtags.take(4)
          SocialProviderType.FACEBOOK -> post.hashtags.take(3)
          SocialProviderType.INSTAGRAM -> (post.hashtags + listOf("#SMEFinance", "#BoardPack", "#DigitalExecutive")).distinct().take(8)
          else -> post.hashtags
        }

        val variantCta = when (prov) {
          SocialProviderType.LINKEDIN -> post.callToAction
          SocialProviderType.FACEBOOK -> "See how ARDENT structures your 12-month cash forecast at NZ$299/month excluding applicable GST"
          SocialProviderType.INSTAGRAM -> "Explore ARDENT CFO via the link in bio (NZ$299/month excluding applicable GST)"
          else -> post.callToAction
        }

        // Only the utm_source value linkedin is rewritten; a URL without it is used unchanged.
        val variantTargetUrl = when (prov) {
          SocialProviderType.FACEBOOK -> post.targetUrl.replace("utm_source=linkedin", "utm_source=facebook")
          SocialProviderType.INSTAGRAM -> post.targetUrl.replace("utm_source=linkedin", "utm_source=instagram")
          else -> post.targetUrl
        }

        // Variant and master claims are the same lists, so claims parity holds for a generated
        // variant.
        val variantQualityEval = qualityGate.evaluateChannelVariant(
          provider = prov,
          format = variantFormat,
          title = post.title,
          hook = variantHook,
          body = variantBody,
          targetUrl = variantTargetUrl,
          masterClaims = post.claims,
          masterEvidenceRefs = post.evidenceRefs,
          variantClaims = post.claims,
          variantEvidenceRefs = post.evidenceRefs,
          assetIds = variantAssetIds,
          tenantAssets = assets
        )
        val baseAssetValidation = qualityGate.validateAssets(variantFormat, variantAssetIds, assets)
        val connectorAssetIssues = if (prov != SocialProviderType.LINKEDIN) {
          // The connector sees the master with the variant's format and assets, since no variant
          // object exists yet.
          facebookConnector.validateChannelRequirements(prov, post.copy(format = variantFormat, assetIds = variantAssetIds), null, assets)
        } else emptyList()

        // The LinkedIn variant mirrors the post itself; other channels start as drafts unless every check passes.
        val variantState = if (prov == SocialProviderType.LINKEDIN) {
          // Mirroring state keeps the LinkedIn variant aligned with the master that publishPost
          // acts on.
          post.state
        } else if (!variantQualityEval.passed || !baseAssetValidation.first || connectorAssetIssues.isNotEmpty()) {
          SocialPostState.DRAFT
        } else {
          SocialPostState.READY_FOR_APPROVAL
        }

        // The id is built from post id and provider, e.g. 'svar-spost-x-facebook', so regenerating
        // yields the same id.
        SocialChannelVariant(
          variantId = "svar-${post.postId}-${prov.name.lowercase()}",
          masterPostId = post.postId,
          tenantId = tenantId,
          provider = prov,
          channelId = channelId,
          accountId = accountId,
          voiceProfile = when (prov) {
            SocialProviderType.LINKEDIN -> "VOICE_PROFESSIONAL_COMPANY"
            SocialProviderType.FACEBOOK -> "VOICE_CONVERSATIONAL_COMPANY"
            SocialProviderType.INSTAGRAM -> "VOICE_VISUAL_FIRST_CAPTION"
            else -> "VOICE_PROFESSIONAL_COMPANY"
          },
          format = variantFormat,
          title = post.title,
          hook = variantHook,
          body = variantBody,
          callToAction = variantCta,
          targetUrl = variantTargetUrl,
          hashtags = variantHashtags,
          assetIds = variantAssetIds,
          claims = post.claims,
          evidenceRefs = post.evidenceRefs,
          factualClaimsMatchMaster = true,
          assetRightsVerified = baseAssetValidation.first && connectorAssetIssues.isEmpty(),
          qualityResult = variantQualityEval.qualityResult,
          qualityEvaluation = variantQualityEval,
          state = variantState,
          approval = if (prov == SocialProviderType.LINKEDIN) post.approval else null,
          schedule = if (prov == SocialProviderType.LINKEDIN) post.schedule else null,
          publication = if (prov == SocialProviderType.LINKEDIN) post.publication else null,
          externalPublicationId = if (prov == SocialProviderType.LINKEDIN) post.publication?.externalPostUrn else null,
          publishedAt = if (prov == SocialProviderType.LINKEDIN) post.publication?.publishedAt else null,
          failureCategory = if (prov == SocialProviderType.LINKEDIN) post.lastFailureCategory else null,
          failureReason = if (prov == SocialProviderType.LINKEDIN) post.lastFailureMessage else null,
          retryCount = if (prov == SocialProviderType.LINKEDIN) (post.schedule?.attemptCount ?: 0) else 0,
          metricsState = SocialMetricCapabilityState.NOT_AUTHORISED,
          idempotencyKey = if (prov == SocialProviderType.LINKEDIN) {
            // The LinkedIn variant shares the master key; other channels hash their own body, so
            // Facebook and Instagram keys differ from each other and from LinkedIn.
            post.idempotencyKey
          } else {
            computeChannelIdempotencyKey(tenantId, post.postId, prov, post.currentVersion, post.title, variantBody)
          },
          updatedAt = nowIso
        )
      }
    }

    // Publication fields take the variant's value and fall back to the previous channel state.
    val channelStates = builtVariants.associate { v ->
      val prev = post.channelStates[v.provider]
      v.provider to SocialChannelPublicationState(
        provider = v.provider,
        channelId = v.channelId,
        externalPublicationId = v.externalPublicationId ?: prev?.externalPublicationId,
        externalPermalink = v.publication?.externalPermalink ?: prev?.externalPermalink,
        status = v.state,
        scheduledAt = v.schedule?.scheduledAt ?: prev?.scheduledAt,
        publishedAt = v.publishedAt ?: prev?.publishedAt,
        failureCategory = v.failureCategory,
        failureReason = v.failureReason,
        retryCount = v.retryCount,
        metricsState = v.metricsState,
        idempotencyKey = v.idempotencyKey
      )
    }

    return post.copy(
      variants = builtVariants,
      channelStates = channelStates
    )
  }

  // Accepts an ISO-8601 instant, or a bare ISO date that becomes 09:00 UTC that day; anything else
  // throws IllegalArgumentException naming the raw input.
  private fun parseScheduledInstant(rawScheduledAt: String): Instant {
    val trimmed = rawScheduledAt.trim()
    // Date-only values fall back to 09:00 UTC on that day.
    return runCatching { Instant.parse(trimmed) }
      .recoverCatching { LocalDate.parse(trimmed).atTime(9, 0).toInstant(ZoneOffset.UTC) }
      .getOrElse { throw IllegalArgumentException("Invalid scheduledAt timestamp: $rawScheduledAt") }
  }

  // Returns the trimmed tenant id; blank input throws IllegalArgumentException from require().
  private fun requireValidTenant(tenantId: String): String {
    val normalized = tenantId.trim()
    require(normalized.isNotEmpty()) { "tenantId must not be blank" }
    return normalized
  }

  // Not found throws IllegalArgumentException; a post stored under another tenant id throws
  // IllegalStateException from check().
  private fun requireTenantPost(agg: StoredSocialPlatformAggregate, tenantId: String, postId: String): SocialPost {
    val post = agg.posts.firstOrNull { it.postId == postId }
      ?: throw IllegalArgumentException("Social post '$postId' not found for tenant '$tenantId'.")
    check(post.tenantId == tenantId) { "Tenant isolation violation: post '$postId' does not belong to tenant '$tenantId'." }
    return post
  }

  // Loads the stored aggregate and refreshes connection status, channels, accounts and variants in
  // memory without saving; callers that save persist those refreshed parts too. A tenant with
  // nothing stored is seeded and saved at once.
  private fun getOrSeedAggregate(tenantId: String): StoredSocialPlatformAggregate {
    val existing = loadAggregate(tenantId)
    if (existing != null) {
      val nowIso = clock().toString()
      val refreshedLinkedIn = connector.connectionStatus(tenantId, existing.providerConfig)
      val refreshedMeta = facebookConnector.metaConnectionStatus(tenantId, existing.metaProviderConfig)

      val channels = ensureMultiChannelList(
        tenantId = tenantId,
        existingChannels = existing.channels,
        founderControls = existing.founderControls,
        updatedAt = nowIso,
      )
      val accounts = ensureMultiChannelAccounts(
        tenantId = tenantId,
        channels = channels,
        linkedInProviderConfig = refreshedLinkedIn,
        metaProviderConfig = refreshedMeta,
        now = nowIso,
      )
      val posts = existing.posts.map { post ->
        ensurePostHasMultichannelVariants(tenantId, post, channels, accounts, existing.assets)
      }
      // Fields not refreshed, such as controls, campaigns and the audit trail, are returned as
      // stored.
      return existing.copy(
        channels = channels,
        accounts = accounts,
        providerConfig = refreshedLinkedIn,
        metaProviderConfig = refreshedMeta,
        posts = posts,
      )
    }
    val seeded = seedDefaultAggregate(tenantId)
    saveAggregate(tenantId, seeded)
    return seeded
  }

  // Reads the newest row by decided_at for this tenant and executive id; null means nothing stored
  // or a null payload.
  private fun loadAggregate(tenantId: String): StoredSocialPlatformAggregate? {
    return database.withConnection { connection ->
      connection.prepareStatement(
        """
        SELECT decision_json
        FROM commercial_decision
        WHERE tenant_id = ? AND executive_instance_id = ?
        ORDER BY decided_at DESC
        """.trimIndent(),
      ).use { statement ->
        statement.setString(1, tenantId)
        statement.setString(2, EXECUTIVE_ID)
        statement.executeQuery().use { rs ->
          if (!rs.next()) return@withConnection null
          val raw = rs.getString("decision_json") ?: return@withConnection null
          // A stored payload that no longer decodes fails the load instead of counting as missing,
          // so it is never overwritten by a fresh seed.
          return@use json.decodeFromString<StoredSocialPlatformAggregate>(raw)
        }
      }
    }
  }

  // Upserts the tenant's single row in one transaction: update by decision id and tenant, and
  // insert only when no row was updated. decided_at is set to now, the column loadAggregate orders
  // by.
  private fun saveAggregate(tenantId: String, agg: StoredSocialPlatformAggregate) {
    val decisionId = DECISION_ID_PREFIX + tenantId
    val payload = json.encodeToString(agg)
    val nowIso = clock().toString()
    database.transaction { connection ->
      val updated = connection.prepareStatement(
        """
        UPDATE commercial_decision
        SET decided_at = ?, decision_json = ?
        WHERE decision_id = ? AND tenant_id = ?
        """.trimIndent(),
      ).use { update ->
        update.setString(1, nowIso)
        update.setString(2, payload)
        update.setString(3, decisionId)
        update.setString(4, tenantId)
        update.executeUpdate()
      }
      // Zero rows updated means this is the tenant's first save.
      if (updated == 0) {
        connection.prepareStatement(
          """
          INSERT INTO commercial_decision (
              decision_id, tenant_id, executive_instance_id, decided_at, decision_json
          ) VALUES (?, ?, ?, ?, ?)
          """.trimIndent(),
        ).use { insert ->
          insert.setString(1, decisionId)
          insert.setString(2, tenantId)
          insert.setString(3, EXECUTIVE_ID)
          insert.setString(4, nowIso)
          insert.setString(5, payload)
          insert.executeUpdate()
        }
      }
    }
  }

  // Builds an audit event and writes it straight to commercial_audit_event in its own transaction,
  // apart from the aggregate save. The row stores the event JSON and its SHA-256 hex as
  // content_hash; callers then prepend the returned event to auditTrail.
  private fun buildAuditEvent(
    tenantId: String,
    actorId: String,
    entityId: String,
    action: String,
    result: String,
    details: String = "",
  ): SocialAuditEvent {
    val nowIso = clock().toString()
    // Event id: 'saud-' plus the first twelve characters of a random UUID string, i.e. eight hex
    // digits, a hyphen and three more.
    val event = SocialAuditEvent(
      eventId = "saud-" + UUID.randomUUID().toString().take(12),
      tenantId = tenantId,
      actorId = actorId,
      timestamp = nowIso,
      entityId = entityId,
      action = action,
      result = result,
      details = details,
    )
    val payloadJson = json.encodeToString(event)
    val hash = sha256Hex(payloadJson)
    database.transaction { connection ->
      connection.prepareStatement(
        """
        INSERT INTO commercial_audit_event (
            event_id, tenant_id, event_type, aggregate_type, aggregate_id, payload_json, content_hash, occurred_at
        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent(),
      ).use { insert ->
        insert.setString(1, event.eventId)
        insert.setString(2, tenantId)
        insert.setString(3, action)
        insert.setString(4, "EZRA_SOCIAL_PLATFORM")
        insert.setString(5, entityId)
        insert.setString(6, payloadJson)
        insert.setString(7, hash)
        insert.setString(8, nowIso)
        insert.executeUpdate()
      }
    }
    return event
  }

  // Key: 'idem-', post id, 'v' and version, then the first 16 hex characters of the SHA-256 of
  // tenant, post id, version, title and body joined by '|'. Example: post 'spost-a1' at version 2
  // gives 'idem-spost-a1-v2-' plus 16 hex digits; changing any input changes the hash.
  private fun computeIdempotencyKey(
    tenantId: String,
    postId: String,
    version: Int,
    title: String,
    body: String,
  ): String {
    val canonical = listOf(tenantId, postId, version.toString(), title, body).joinToString("|")
    return "idem-$postId-v$version-${sha256Hex(canonical).take(16)}"
  }

  // Same scheme with the provider added, lower case in the prefix and upper case in the hashed
  // text, e.g. 'idem-spost-a1-facebook-v2-' plus 16 hex digits.
  private fun computeChannelIdempotencyKey(
    tenantId: String,
    postId: String,
    provider: SocialProviderType,
    version: Int,
    title: String,
    body: String,
  ): String {
    val providerName = provider.name.lowercase(Locale.ROOT)
    val canonical = listOf(tenantId, postId, provider.name, version.toString(), title, body).joinToString("|")
    return "idem-$postId-$providerName-v$version-${sha256Hex(canonical).take(16)}"
  }

  // Replaces an em dash with ', ', an en dash with '-' and a double hyphen with ', ', then trims.
  // Example: 'Cash—runway' becomes 'Cash, runway'.
  private fun sanitizeCopy(input: String): String {
    return input
      .replace("\u2014", ", ")
      .replace("\u2013", "-")
      .replace("--", ", ")
      .trim()
  }

  // Hex SHA-256 of the UTF-8 bytes: each of the 32 bytes becomes two lowercase hex digits, 64
  // characters in all; %02x prints a negative Byte as its unsigned value, e.g. -1 as 'ff'.
  private fun sha256Hex(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8))
    return digest.joinToString("") { b -> "%02x".format(b) }
  }
}
