package app.host.social

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID

/**
 * The clock is injected and passed to both connectors, so tests can fix every timestamp and
 * default date.
 */
class EzraSocialPlatformService(
    private val clock: () -> Instant = { Instant.now() },
    private val connector: SocialPublishingConnector = DefaultLinkedInPublishingConnector(clock = clock),
    private val facebookConnector: MetaSocialPublishingConnector = DefaultMetaPublishingConnector(clock = clock)
) {


    fun recordMetricSnapshot(
        tenantId: String,
        actorId: String,
        postId: String,
        request: SocialRecordMetricsSnapshotRequest
    ): EzraSocialPlatformState {
        // The negative-value check runs before the aggregate is loaded, so a rejected request
        // never seeds or touches tenant state. Null optional counts pass the check because they
        // are treated as 0.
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
        // The post must belong to this tenant before any snapshot is built against it.
        requireTenantPost(agg, cleanTenant, postId)

        // One timestamp is shared by every record, the snapshot and the aggregate's updatedAt, so
        // they always agree.
        val now = clock().toString()

        // Determine capability states for each metric with provider-specific tracking of existing and missing fields.
        // Platform-specific restrictions (LinkedIn not reporting reach; Instagram not reporting clicks; saves only on Instagram) are enforced.
        val providerAnalyticsCap = when (request.provider) {
            // Providers other than the three listed fall back to NOT_AUTHORISED for every metric
            // that has no value.
            SocialProviderType.LINKEDIN -> agg.providerConfig.analyticsCapabilityState
            SocialProviderType.FACEBOOK -> agg.metaProviderConfig.facebookAnalyticsCapability
            SocialProviderType.INSTAGRAM -> agg.metaProviderConfig.instagramAnalyticsCapability
            else -> SocialMetricCapabilityState.NOT_AUTHORISED
        }

        // A present value marks the metric SUPPORTED. An absent one inherits the provider's
        // analytics capability, so a missing number can still read as NOT_AUTHORISED or similar.
        val impCap = if (request.impressions != null) SocialMetricCapabilityState.SUPPORTED else providerAnalyticsCap
        
        // Reach metrics
        val reachVal = if (request.provider == SocialProviderType.LINKEDIN) null else request.reach
        // LinkedIn reach is forced to UNSUPPORTED and its value is dropped even if the request
        // carried one. Both the record and the snapshot use reachVal, not request.reach.
        val reachCap = if (request.provider == SocialProviderType.LINKEDIN) SocialMetricCapabilityState.UNSUPPORTED 
                       else if (reachVal != null) SocialMetricCapabilityState.SUPPORTED else providerAnalyticsCap
                       
        // Clicks metrics
        val clicksVal = if (request.provider == SocialProviderType.INSTAGRAM) null else request.clicks
        // Instagram clicks are discarded in the same way, so a supplied value is ignored rather
        // than rejected.
        val clicksCap = if (request.provider == SocialProviderType.INSTAGRAM) SocialMetricCapabilityState.UNSUPPORTED
                        else if (clicksVal != null) SocialMetricCapabilityState.SUPPORTED else providerAnalyticsCap
                        
        // Saves metrics
        val savesVal = if (request.provider == SocialProviderType.INSTAGRAM) request.saves else null
        // Saves are kept only for Instagram. For every other provider they are null and
        // UNSUPPORTED, whatever was sent.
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
        // Only the interaction values that were present are summed, after the provider filtering
        // above. A dropped LinkedIn reach, Instagram clicks or non-Instagram saves never adds to
        // the total.
        val totalInteractions = observedInteractions.sum()
        // Impressions take precedence over reach as the denominator. Reach is used only when
        // impressions are null. Reach is always null for LinkedIn, so a LinkedIn snapshot without
        // impressions never gets a rate.
        val denominator = request.impressions ?: reachVal
        // The rate is null when there is no positive denominator or when every interaction count
        // is absent. A snapshot of only nulls therefore stores no rate, rather than 0.
        val engRate = if (denominator != null && denominator > 0 && observedInteractions.isNotEmpty()) {
            val computed = (totalInteractions.toDouble() / denominator.toDouble())
            // Scales the fraction to a percentage with two decimals. For example, 45 interactions
            // over 1500 impressions gives 0.03, then 300 after scaling, so the stored rate is 3.0.
            // A ratio of 0.012345 gives 123.45, which rounds to 123 and is stored as 1.23.
            val rounded = Math.round(computed * 10000.0) / 100.0
            rounded
        } else null

        // Build normalized metric records
        val normalisedRecords = listOf(
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.IMPRESSIONS, impCap, request.impressions?.toDouble(), aggregationWindow = "LIFETIME_POST", freshnessTimestamp = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.REACH, reachCap, reachVal?.toDouble(), aggregationWindow = "LIFETIME_POST", freshnessTimestamp = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.REACTIONS, sharesCap, request.reactions?.toDouble(), aggregationWindow = "LIFETIME_POST", freshnessTimestamp = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.LIKES, likesCap, request.likes?.toDouble(), aggregationWindow = "LIFETIME_POST", freshnessTimestamp = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.COMMENTS, commentsCap, request.comments?.toDouble(), aggregationWindow = "LIFETIME_POST", freshnessTimestamp = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.SHARES, sharesCap, request.shares?.toDouble(), aggregationWindow = "LIFETIME_POST", freshnessTimestamp = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.CLICKS, clicksCap, clicksVal?.toDouble(), aggregationWindow = "LIFETIME_POST", freshnessTimestamp = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.SAVES, savesCap, savesVal?.toDouble(), aggregationWindow = "LIFETIME_POST", freshnessTimestamp = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.FOLLOWERS, followersCap, request.followersCount?.toDouble(), aggregationWindow = "LIFETIME_ACCOUNT", freshnessTimestamp = now),
            SocialNormalisedMetricRecord(request.provider, SocialCanonicalMetricName.ENGAGEMENT_RATE,
                if (engRate != null) SocialMetricCapabilityState.SUPPORTED else impCap,
                engRate, engRate, "LIFETIME_POST", now)
        )

        val newSnapshot = SocialMetricSnapshot(
            snapshotId = "snap-${request.provider.name.lowercase()}-${UUID.randomUUID().toString().take(8)}",
            postId = postId,
            tenantId = cleanTenant,
            source = request.provider,
            rawProviderPayloadReference = "MANUAL_OBSERVATION:${request.source}",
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
            engagementRate = engRate,
            qualifiedSiteVisits = request.qualifiedSiteVisits,
            attributedRegistrations = request.attributedRegistrations,
            attributedCheckouts = request.attributedCheckouts,
            normalisedMetricRecords = normalisedRecords,
            freshnessTimestamp = now
        )

        // Each post holds at most one engagement entry. The entry is replaced below rather than
        // appended.
        val existingEng = agg.engagements.find { it.postId == postId }
        val newEng = if (existingEng != null) {
            // The newest snapshot goes first. The history grows without bound and keeps snapshots
            // from every provider.
            val aggregatedHistory = listOf(newSnapshot) + existingEng.history
            // When providerSnapshots is empty, the per-provider map is rebuilt from
            // byProviderSnapshot, so older entries keep their other providers. Both maps are then
            // written with the same content.
            val updatedByProvider = existingEng.providerSnapshots.ifEmpty { existingEng.byProviderSnapshot }.toMutableMap().apply {
                this[request.provider] = newSnapshot
            }
            // latestSnapshot moves forward only for LinkedIn snapshots. Facebook and Instagram
            // snapshots update only the per-provider maps and the history.
            existingEng.copy(
                latestSnapshot = if (request.provider == SocialProviderType.LINKEDIN) newSnapshot else existingEng.latestSnapshot,
                byProviderSnapshot = updatedByProvider,
                providerSnapshots = updatedByProvider,
                history = aggregatedHistory
            )
        } else {
            // The first snapshot for a post sets latestSnapshot whatever its provider, including a
            // non-LinkedIn one.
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
        // The updated engagement and the new audit event are put at the front, keeping
        // newest-first order.
        val nextAgg = agg.copy(
            engagements = listOf(newEng) + agg.engagements.filterNot { it.postId == postId },
            auditTrail = listOf(nextAudit) + agg.auditTrail,
            updatedAt = now
        )
        // The aggregate is saved before the state is built, so the returned view reflects what was
        // stored.
        saveAggregate(cleanTenant, nextAgg)
        return toPlatformState(nextAgg)
    }

    // The default reference date is today in UTC, taken from the injected clock rather than the
    // system zone.
    fun calendarProjection(
        tenantId: String,
        granularity: SocialCalendarGranularity,
        referenceDate: LocalDate = LocalDate.ofInstant(clock(), ZoneOffset.UTC)
    ): SocialCalendarProjection {
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        return buildCalendarProjection(agg, granularity, referenceDate)
    }

    // The gate pack is built from a freshly queried connection status, not from the stored config
    // as in toPlatformState.
    fun inspectLiveLinkedInCapability(tenantId: String): LinkedInExternalGatePack {
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        
        // Refresh the connection status before building the gate pack
        val freshStatus = connector.connectionStatus(cleanTenant, agg.providerConfig)
        
        return connector.buildExternalGatePack(freshStatus)
    }

    fun inspectLiveMetaCapability(tenantId: String): MetaExternalGatePack {
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        
        val freshStatus = facebookConnector.metaConnectionStatus(cleanTenant, agg.metaProviderConfig)
        return facebookConnector.buildMetaExternalGatePack(freshStatus)
    }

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
        // Multichannel variants are added only to the returned view. The aggregate passed in is
        // not saved here.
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
        // Analytics and the calendars are computed from the augmented posts, so they include the
        // added variants.
        val analytics = buildAnalyticsOverview(updatedAgg)
        // Build callback validations for all three platforms (LinkedIn, Facebook, Instagram).
        val callbackValidations = listOf(
            SocialOAuthCallbackValidation(
                provider = SocialProviderType.LINKEDIN,
                frozenHttpsBase = "https://social-host.example",
                oauthCallbackRequestPath = "/api/portal/ezra/social/linkedin/oauth/callback",
                frozenRedirectUri = "https://social-host.example/api/portal/ezra/social/linkedin/oauth/callback"
            ),
            SocialOAuthCallbackValidation(
                provider = SocialProviderType.FACEBOOK,
                frozenHttpsBase = "https://social-host.example",
                oauthCallbackRequestPath = "/api/portal/ezra/social/meta/oauth/callback",
                frozenRedirectUri = "https://social-host.example/api/portal/ezra/social/meta/oauth/callback"
            ),
            SocialOAuthCallbackValidation(
                provider = SocialProviderType.INSTAGRAM,
                frozenHttpsBase = "https://social-host.example",
                oauthCallbackRequestPath = "/api/portal/ezra/social/meta/oauth/callback",
                frozenRedirectUri = "https://social-host.example/api/portal/ezra/social/meta/oauth/callback"
            )
        )
        // The day, week and month calendars all share one reference date, which defaults to today
        // in UTC.
        return EzraSocialPlatformState(
            tenantId = updatedAgg.tenantId,
            channels = updatedAgg.channels,
            accounts = updatedAgg.accounts,
            providerConfig = updatedAgg.providerConfig,
            facebookProviderConfig = updatedAgg.metaProviderConfig,
            founderControls = updatedAgg.founderControls,
            contentPlans = updatedAgg.contentPlans,
            campaigns = updatedAgg.campaigns,
            assets = updatedAgg.assets,
            posts = updatedAgg.posts,
            engagements = updatedAgg.engagements,
            comments = updatedAgg.comments,
            dryRuns = updatedAgg.dryRuns,
            dayCalendar = buildCalendarProjection(updatedAgg, SocialCalendarGranularity.DAY, referenceDate),
            weekCalendar = buildCalendarProjection(updatedAgg, SocialCalendarGranularity.WEEK, referenceDate),
            monthCalendar = buildCalendarProjection(updatedAgg, SocialCalendarGranularity.MONTH, referenceDate),
            analyticsOverview = analytics,
            auditTrail = updatedAgg.auditTrail,
            externalGatePack = gatePack,
            metaExternalGatePack = metaGatePack,
            callbackValidations = callbackValidations,
            updatedAt = updatedAgg.updatedAt
        )
    }

}
