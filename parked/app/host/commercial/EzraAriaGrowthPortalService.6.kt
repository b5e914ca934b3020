package app.host.commercial

import app.host.persistence.Database
import app.host.social.EzraSocialPlatformService
import app.host.social.SocialRecordMetricsSnapshotRequest
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Brand-tenant growth portal for the Ezra content assistant and the Aria acquisition assistant.
 * Records post performance for Ezra and prepares zero-spend organic acquisition campaigns for Aria.
 */
class EzraAriaGrowthPortalService(
    private val database: Database,
    private val clock: () -> Instant,
    private val socialPlatformService: EzraSocialPlatformService,
) {
    private val json = Json {
        prettyPrint = true
        classDiscriminator = "type"
        ignoreUnknownKeys = true
    }

    companion object

    // ============================================================================
    // EZRA FOUNDER CONTENT ASSISTANT — POST PERFORMANCE
    // ============================================================================

    fun recordEzraPostPerformance(
        tenantId: String,
        actorAccountId: String,
        postId: String,
        request: EzraRecordMetricsRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): EzraWorkspaceState {
        // A provider refresh ignores every manual metric field, impressions included, and saves
        // nothing here; the returned workspace is re-read after the refresh.
        if (request.refreshFromProvider) {
            socialPlatformService.refreshProviderMetrics(
                tenantId = tenantId,
                actorAccountId = actorAccountId,
                postId = postId,
                provider = request.provider
            )
            return ezraWorkspace(tenantId, cpInput)
        }

        // Impressions is the only nullable metric, so manual entries must carry it; the other
        // counts are checked below but not required.
        val safeImpressions = request.impressions
            ?: throw IllegalArgumentException("Manual observations require an impressions value.")
        require(
            safeImpressions >= 0 && request.reactions >= 0 && request.comments >= 0 && request.shares >= 0 &&
                request.clicks >= 0 && request.qualifiedSiteVisits >= 0 && request.calderTrialOrCheckoutStarts >= 0
        ) { "Performance metrics cannot be negative" }

        val current = ezraWorkspace(tenantId, cpInput)
        val platform = current.socialPlatform
        // A post may exist in the social platform, in the workspace, or in both; each store is
        // updated separately.
        val socialPost = platform?.posts?.firstOrNull { it.postId == postId }
        if (socialPost != null) {
            val recordedSource = request.source.trim().ifEmpty { "VERIFIED_LINKEDIN_ANALYTICS" }
            socialPlatformService.recordMetricSnapshot(
                tenantId = tenantId,
                actorAccountId = actorAccountId,
                postId = postId,
                request = SocialRecordMetricsSnapshotRequest(
                    impressions = safeImpressions,
                    reactions = request.reactions,
                    comments = request.comments,
                    shares = request.shares,
                    profileVisits = request.clicks,
                    qualifiedSiteVisits = request.qualifiedSiteVisits,
                    trialsOrCheckoutStarts = request.calderTrialOrCheckoutStarts,
                    source = recordedSource
                )
            )
        }
        // This is looked up in the workspace read before the snapshot, so it does not reflect the
        // snapshot just recorded.
        val post = current.posts.find { it.postId == postId }
        // The post is only known to the social platform, whose snapshot was recorded above.
        if (post == null && socialPost != null) {
            // The workspace is re-read so the caller sees the platform state after the snapshot;
            // no workspace state or audit is written on this path.
            return ezraWorkspace(tenantId, cpInput)
        }
        if (post == null) throw IllegalArgumentException("Post $postId not found")

        val now = clock().toString()
        // A blank or whitespace-only source falls back to the same default used for the platform
        // snapshot.
        val recordedSource = request.source.trim().ifEmpty { "VERIFIED_LINKEDIN_ANALYTICS" }
        val performanceMetrics = EzraPostPerformanceMetrics(
            impressionsCount = safeImpressions,
            reactionsCount = request.reactions,
            commentsCount = request.comments,
            sharesCount = request.shares,
            calderProfileClicks = request.clicks,
            qualifiedSiteVisits = request.qualifiedSiteVisits,
            calderTrialOrCheckoutStarts = request.calderTrialOrCheckoutStarts,
            metricsSource = recordedSource,
            recordedAtUtcIso = now
        )

        // Only the matching post is replaced; the order and all other posts stay as they were.
        val updatedPosts = current.posts.map {
            if (it.postId == postId) it.copy(performanceMetrics = performanceMetrics, updatedAtUtcIso = now) else it
        }

        // Learnings are rebuilt from the full updated list, and the platform state is reloaded so
        // it includes any snapshot recorded above.
        val updated = current.copy(
            posts = updatedPosts,
            performanceLearnings = synthesizePerformanceLearnings(updatedPosts),
            socialPlatform = socialPlatformService.loadSocialPlatformState(tenantId),
            updatedAtUtcIso = now
        )
        // Workspace state is saved before the audit entry, so an audit failure leaves the metrics
        // already stored.
        saveDecisionState(
            tenantId = tenantId,
            executiveInstanceId = "ezra-brand-portal-state",
            decisionIdPrefix = "ezra-ws",
            state = updated
        )
        recordCommercialAudit(tenantId, "EZRA_POST_PERFORMANCE_RECORDED", "SOCIAL_POST", postId, actorAccountId)
        return updated
    }

    // ============================================================================
    // ARIA ACQUISITION ASSISTANT — CAMPAIGNS
    // ============================================================================

    fun createAriaCampaign(
        tenantId: String,
        actorAccountId: String,
        request: AriaCreateCampaignRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): AriaWorkspaceState {
        val current = ariaWorkspace(tenantId, cpInput)
        val now = clock().toString()
        // Only the first 10 characters of the random UUID are kept, e.g. "camp-1b4e28ba-2" from
        // "1b4e28ba-2fa1-...", which includes the first hyphen.
        val campaignId = "camp-${UUID.randomUUID().toString().take(10)}"

        // The name is checked after sanitising, so a name that sanitises to empty is rejected.
        val cleanName = sanitizeText(request.name)
        require(cleanName.isNotEmpty()) { "Campaign name is required" }

        val campaign = AriaAcquisitionCampaign(
            campaignId = campaignId,
            name = cleanName,
            executiveOwnerId = "exec-calder",
            calderOfferPriceLabel = "NZ\$299.00/month excluding applicable GST (NZ\$343.85/month incl. 15% GST for NZ customers)",
            icpSegmentId = request.icpSegmentId.trim().ifEmpty { "icp-nz-founder-led-sme" },
            primaryChannel = request.primaryChannel.trim().ifEmpty { "LINKEDIN_COMPANY_PAGE" },
            valuePropositionHook = sanitizeText(request.valuePropositionHook).ifEmpty {
                "Turn Xero or CSV financial exports into a 12-month cash forecast, scenario comparison, and CFO Board Pack."
            },
            landingPagePath = request.landingPagePath.trim().ifEmpty { "/#executives" },
            utmSource = "linkedin",
            utmMedium = "organic_social",
            utmCampaign = request.utmCampaign.trim().ifEmpty { "calder_cfo_nz_launch_2026" },
            linkedEzraBriefId = request.linkedEzraBriefId ?: "brief-calder-cfo-launch-01",
            linkedCrmContactIds = emptyList(),
            budgetAllocatedMicros = 0L,
            budgetSpentMicros = 0L,
            budgetCurrencyCode = "NZD",
            status = "PREPARED_ORGANIC_ZERO_SPEND",
            zeroSpendConstraintEnforced = false,
            createdAtUtcIso = now,
            updatedAtUtcIso = now
        )

        // New campaigns go first, so the list runs newest to oldest.
        val updatedCampaigns = listOf(campaign) + current.campaigns
        val updated = current.copy(
            campaigns = updatedCampaigns,
            roiSummary = calculateRoiSummary(updatedCampaigns, current.spendLedger, current.conversionFunnel),
            updatedAtUtcIso = now
        )
        saveDecisionState(
            tenantId = tenantId,
            executiveInstanceId = "aria-growth-portal-state",
            decisionIdPrefix = "aria-ws",
            state = updated
        )
        recordCommercialAudit(tenantId, "ARIA_CAMPAIGN_CREATED", "ACQUISITION_CAMPAIGN", campaignId, actorAccountId)
        return updated
    }

}
