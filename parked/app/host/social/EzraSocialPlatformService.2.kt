package app.host.social

import java.time.Instant
import java.util.Locale

class EzraSocialPlatformService(
    private val envProvider: (String) -> String?,
    private val clock: () -> Instant,
    private val connector: SocialPublishingConnector,
    private val facebookConnector: MetaSocialPublishingConnector
) {
    /**
     * Fields left null in the request keep their stored values, except the live autonomous flag,
     * which is re-derived on every call.
     */
    fun updateFounderControls(tenantId: String, actorId: String, request: SocialUpdateFounderControlsRequest): EzraSocialPlatformState {
        val cleanTenantId = requireValidTenant(tenantId)
        val aggregate = getOrSeedAggregate(cleanTenantId)
        val nowIso = clock().toString()

        val currentFrequency = aggregate.founderControls.frequencyPolicy
        // Each field falls back to the stored value, then is clamped. For example,
        // maxPostsPerDay=50 is stored as 20, and spacing 5 is stored as 15. The quiet-hour start
        // and end are clamped independently, so start may exceed end.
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
        // Readiness of any one provider is enough to allow the founder-level flag, even if the
        // channel the founder cares about is not ready.
        val anyProviderReady = aggregate.providerConfig.scopeReadiness == LinkedInScopeReadiness.READY ||
            metaConfig.facebookReadiness == MetaScopeReadiness.READY ||
            metaConfig.instagramReadiness == MetaScopeReadiness.READY
        // All three conditions must hold on every update. A request that omits the flag or sends
        // false turns live authority off, even if it was stored as on, because the stored value is
        // never consulted.
        val safeLiveAutonomousSocialAuthorityEnabled = request.liveAutonomousSocialPublishingEnabled == true &&
            anyProviderReady &&
            envProvider("EZRA_LIVE_AUTONOMOUS_SOCIAL_AUTHORITY")
                ?.trim()?.lowercase(Locale.ROOT) == "true"

        // Merge globalPause/schedulePaused: each falls back to the other when absent
        val effectiveGlobalPause = request.globalPause ?: request.schedulePaused ?: aggregate.founderControls.globalPause
        // When both pause flags are omitted each keeps its own stored value, so they can diverge.
        // When only one is sent, both take that value.
        val effectiveSchedulePaused = request.schedulePaused ?: request.globalPause ?: aggregate.founderControls.schedulePaused

        // Merge per-channel controls: requested perChannelControls override the stored ones
        val updatedPerChannelControls = aggregate.founderControls.perChannelControls.toMutableMap()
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
            // Requested controls replace stored entries wholesale for their provider.
            // autoPublishAuthority is recomputed from readiness and the env flag, so a stored true
            // can be downgraded by the same request. Providers absent from the request keep their
            // stored control untouched.
            updatedPerChannelControls[provider] = control.copy(
                provider = provider,
                autoPublishAuthority = controlAutoPublishEnabled
            )
        }

        // Global channelEnabled is applied to every per-channel control only when
        // perChannelControls is NOT provided, so explicit per-channel controls
        // always win over the global flag.
        if (request.channelEnabled != null && request.perChannelControls == null) {
            // Iterating over a snapshot of the keys lets the map be written inside the loop. Only
            // providers already present get the new flag; no control is created for a provider
            // missing from the map.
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
            updatedPerChannelControls.keys.toList().forEach { provider ->
                val existing = updatedPerChannelControls.getValue(provider)
                updatedPerChannelControls[provider] = existing.copy(
                    publishMode = request.publishMode
                )
            }
        }

        // A themes list that is blank-only or empty after filtering keeps the stored themes, so
        // themes cannot be cleared through this call.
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
            updatedByUserId = actorId,
            updatedAt = nowIso
        )

        // Apply control update down to individual channels (enabled/paused state)
        val updatedChannels = aggregate.channels.map { channel ->
            val control = updatedPerChannelControls[channel.provider]
            // A channel with no per-channel control follows the founder-level channelEnabled. The
            // final flag below then requires that value to be true as well, so a per-channel
            // enable cannot override a global disable.
            val effectiveEnabled = control?.enabled ?: updatedFounderControls.channelEnabled
            // schedulePaused does not affect channel enablement; only globalPause does. Example:
            // channelEnabled=true, control enabled=true, globalPause=true yields enabled=false.
            channel.copy(
                enabled = updatedFounderControls.channelEnabled && effectiveEnabled && !effectiveGlobalPause,
                updatedAt = nowIso
            )
        }

        // The audit details record only a summary. Per-channel controls, themes, paused campaigns
        // and the live authority flag are not included.
        val audit = buildAuditEvent(
            tenantId = cleanTenantId,
            actorId = actorId,
            entityId = "founder-controls-$cleanTenantId",
            action = "SOCIAL_FOUNDER_CONTROLS_UPDATED",
            result = "SUCCESS",
            details = "publishMode=${updatedFounderControls.publishMode}, globalPause=${updatedFounderControls.globalPause}, schedulePaused=${updatedFounderControls.schedulePaused}, channelEnabled=${updatedFounderControls.channelEnabled}, maxPostsPerDay=${updatedFrequency.maxPostsPerDay}"
        )

        // New audit events are prepended, so the trail is newest-first.
        val updated = aggregate.copy(
            founderControls = updatedFounderControls,
            channels = updatedChannels,
            auditTrail = listOf(audit) + aggregate.auditTrail,
            updatedAt = nowIso
        )
        // The whole aggregate is written in one save after every field is computed. A connector or
        // lookup exception earlier leaves stored state unchanged.
        saveAggregate(cleanTenantId, updated)
        return toPlatformState(updated)
    }
    fun connectLinkedInAccount(tenantId: String, actorId: String, request: LinkedInConnectRequest): EzraSocialPlatformState {
        val cleanTenantId = requireValidTenant(tenantId)
        val aggregate = getOrSeedAggregate(cleanTenantId)
        val nowIso = clock().toString()
        // The connector call happens before any save. If the save below fails, the connector may
        // already have applied the connection while the aggregate still holds the old
        // providerConfig.
        val updatedConfig = connector.connect(cleanTenantId, actorId, request)
        val metaConfig = aggregate.metaProviderConfig ?: facebookConnector.metaConnectionStatus(cleanTenantId, null)
        // Accounts are rebuilt from both provider configs together, so a LinkedIn change also
        // re-evaluates Meta-derived accounts. The stored Meta config is used when present,
        // otherwise a live status lookup.
        val updatedAccounts = ensureMultiChannelAccounts(cleanTenantId, aggregate.channels, updatedConfig, metaConfig, nowIso)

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

    fun disconnectLinkedInAccount(tenantId: String, actorId: String): EzraSocialPlatformState {
        val cleanTenantId = requireValidTenant(tenantId)
        val aggregate = getOrSeedAggregate(cleanTenantId)
        val nowIso = clock().toString()
        // The connector still returns a config after disconnect; its organizationUrn is used as
        // the audit entity.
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

    fun connectMetaAccount(tenantId: String, actorId: String, request: MetaConnectRequest): EzraSocialPlatformState {
        val cleanTenantId = requireValidTenant(tenantId)
        val aggregate = getOrSeedAggregate(cleanTenantId)
        val nowIso = clock().toString()
        // The previous Meta config, possibly null, is passed so the connector can merge with it
        // rather than start over.
        val updatedMeta = facebookConnector.connectMeta(cleanTenantId, request, aggregate.metaProviderConfig)
        val updatedAccounts = ensureMultiChannelAccounts(cleanTenantId, aggregate.channels, aggregate.providerConfig, updatedMeta, nowIso)

        // The entity id joins page and Instagram ids, so either may show as "null" in the text
        // when absent.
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

    fun disconnectMetaAccount(tenantId: String, actorId: String): EzraSocialPlatformState {
        val cleanTenantId = requireValidTenant(tenantId)
        val aggregate = getOrSeedAggregate(cleanTenantId)
        val nowIso = clock().toString()
        // Unlike connectMeta, disconnect does not receive the prior config; whatever it returns
        // replaces metaProviderConfig entirely.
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

}
