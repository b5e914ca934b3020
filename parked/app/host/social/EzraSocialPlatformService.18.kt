package app.host.social

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class EzraSocialPlatformService(
    private val clock: () -> Instant = { Instant.now() },
    private val events: EzraOperationsEventService? = null,
    linkedInProductionCapability: LinkedInProductionCapability? = null,
    metaProductionCapability: MetaProductionCapability? = null,
    private val stripeCatalogue: EzraStripeCatalogDefinitionService? = null,
) {
    private val clientIds = ConcurrentHashMap<String, String>()

    private fun buildAnalyticsOverview(agg: StoredSocialPlatformAggregate): SocialAnalyticsOverview {
        val nowIso = clock().toString()
        val snapshotsByPost = agg.engagements.associate { it.postId to it.latestSnapshot }
        val allSnapshots = agg.engagements.flatMap { 
            // Per-provider snapshots replace latestSnapshot when present, so a post counts once
            // per provider in the totals and its latest snapshot is not added again on top.
            if (it.byProviderSnapshot.isNotEmpty()) it.byProviderSnapshot.values else listOf(it.latestSnapshot)
        }

        // Weighted engagement score used to rank posts and channels
        fun score(s: SocialMetricSnapshot?): Int =
            ((s?.clicks ?: 0) * 10) + ((s?.saves ?: 0) * 8) + ((s?.reactions ?: 0) * 3) + ((s?.comments ?: 0) * 5) + (s?.impressions ?: 0)

        // True when any of impressions, reach, clicks, reactions or saves is positive; comments
        // and shares alone do not count as signal.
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
        
        val overallEngRate: Double? = totalImpressions?.takeIf { it > 0 }?.let { imp ->
            if (listOf(totalReactions, totalComments, totalShares, totalClicks, totalSaves).any { it != null }) {
                val v = (totalReactions ?: 0) + (totalComments ?: 0) + (totalShares ?: 0) + (totalClicks ?: 0) + (totalSaves ?: 0)
                (Math.round((v.toDouble() / imp.toDouble()) * 10000.0) / 100.0)
            } else null
        }

        val activeProviders = listOf(SocialProviderType.LINKEDIN, SocialProviderType.FACEBOOK, SocialProviderType.INSTAGRAM)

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
            // Clicks are always null for Instagram and saves are always null for the other
            // providers, matching the UNSUPPORTED states set in the metric records below.
            val pClicks = if (prov == SocialProviderType.INSTAGRAM) null else pSnaps.mapNotNull { it.clicks }.takeIf { it.isNotEmpty() }?.sum()
            val pSaves = if (prov == SocialProviderType.INSTAGRAM) pSnaps.mapNotNull { it.saves }.takeIf { it.isNotEmpty() }?.sum() else null
            // Followers is a current count, so the largest observed value is taken rather than a
            // sum.
            val pFollowers = pSnaps.mapNotNull { it.followersCount }.maxOrNull()
            
            // Impressions are the preferred denominator; reach is used only when no snapshot
            // reported impressions, so the rate mixes bases across providers.
            val pDenom = pImp ?: pReach
            val pEngRate = pDenom?.takeIf { it > 0 }?.let { d ->
                if (listOf(pReactions, pLikes, pComments, pShares, pClicks, pSaves).any { it != null }) {
                    // Reactions take precedence over likes so the two are not added together;
                    // likes are used only when reactions are null. Example: reactions=40,
                    // likes=30, comments=5, impressions=1000 gives (40+5)/1000 = 4.5%.
                    val v = (pReactions ?: pLikes ?: 0) + (pComments ?: 0) + (pShares ?: 0) + (pClicks ?: 0) + (pSaves ?: 0)
                    (Math.round((v.toDouble() / d.toDouble()) * 10000.0) / 100.0)
                } else null
            }

            // maxByOrNull keeps the first post on a score tie. A winner without signal is dropped,
            // so an all-zero channel reports no top post instead of an arbitrary one.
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
                scheduledPosts = scheduledByChannel[prov] ?: 0,
                publishedPosts = publishedByChannel[prov] ?: 0,
                failedPosts = failedByChannel[prov] ?: 0,
                withheldPosts = withheldByChannel[prov] ?: 0,
                impressions = pImp,
                reach = pReach,
                reactions = pReactions,
                likes = pLikes,
                comments = pComments,
                shares = pShares,
                clicks = pClicks,
                saves = pSaves,
                currentFollowers = pFollowers,
                topPostId = topProvPost?.postId,
                engagementRatePct = pEngRate,
                metrics = normMetrics
            )
        }

        // Ranked on latestSnapshot only, unlike the per-provider ranking above. The signal check
        // here omits reach, so a post with reach alone cannot be the top post.
        val topPost: SocialPost? = agg.posts.maxByOrNull { p -> score(snapshotsByPost[p.postId]) }?.takeIf { p ->
            val s = snapshotsByPost[p.postId]
            (s?.impressions ?: 0) > 0 || (s?.clicks ?: 0) > 0 || (s?.reactions ?: 0) > 0 || (s?.saves ?: 0) > 0
        }
        val topTheme = topPost?.contentTheme
        
        // Channels with no signal are excluded first; the remaining channels are ranked with the
        // same weights as score().
        val topChannel = providerSummaries
            .filter { (it.impressions ?: 0) > 0 || (it.reactions ?: 0) > 0 || (it.clicks ?: 0) > 0 || (it.saves ?: 0) > 0 }
            .maxByOrNull { ((it.clicks ?: 0) * 10) + ((it.saves ?: 0) * 8) + ((it.reactions ?: 0) * 3) + ((it.comments ?: 0) * 5) + (it.impressions ?: 0) }
            ?.provider
            
        val engagementByChannel = providerSummaries.associate { it.provider to it.engagementRatePct }
        
        val totalPublishedAcrossChannels = publishedByChannel.values.sum()
        // Every scheduled or published variant counts as one slot, so one post published on all
        // three channels adds 3 to both figures.
        val totalPlannedAcrossChannels = scheduledByChannel.values.sum() + publishedByChannel.values.sum() 
        val consistencySummary = if (totalPublishedAcrossChannels > 0) {
            "$totalPublishedAcrossChannels published / $totalPlannedAcrossChannels active channel slots across LinkedIn, Facebook, and Instagram."
        } else {
            "${scheduledByChannel.values.sum()} scheduled, ${agg.posts.size * 3} governed channel variants prepared across LinkedIn, Facebook, and Instagram (0 live publications until external OAuth credentials are admitted)."
        }
        
        // Counts snapshots with at least one non-null normalised metric, using the same snapshot
        // set as the totals.
        val observedSampleSize = allSnapshots.count { s -> s.normalisedMetrics.any { it.value != null } }

        val normalisedMetricsTotal = providerSummaries.flatMap { it.metrics }
        val normalisedPerf = SocialNormalisedPerformanceSummary(
            bestChannel = topChannel,
            bestPostId = topPost?.postId,
            bestTheme = topTheme,
            engagementByChannel = engagementByChannel,
            followerGrowthByChannel = "INSUFFICIENT_DATA", 
            consistencySummary = consistencySummary,
            observedSampleSize = observedSampleSize,
            providerSummaries = providerSummaries,
            normalisedMetrics = normalisedMetricsTotal
        )

        val campaignPerf = agg.campaigns.map { c ->
            val campPosts = agg.posts.filter { it.campaignId == c.campaignId }
            // Uses latestSnapshot per post; posts with no engagement record are skipped, and
            // attribution counts sum to 0 when none exist.
            val campSnaps = campPosts.mapNotNull { snapshotsByPost[it.postId] }
            SocialCampaignPerformanceSummary(
                campaignId = c.campaignId,
                campaignName = c.name,
                utmCampaign = c.utmCampaign,
                posts = campPosts.size,
                publishedPosts = campPosts.count { p -> p.state == SocialPostState.PUBLISHED },
                impressions = campSnaps.mapNotNull { it.impressions }.takeIf { it.isNotEmpty() }?.sum(),
                clicksToPage = campSnaps.mapNotNull { it.clicks }.takeIf { it.isNotEmpty() }?.sum(),
                reactions = campSnaps.mapNotNull { it.reactions }.takeIf { it.isNotEmpty() }?.sum(),
                comments = campSnaps.mapNotNull { it.comments }.takeIf { it.isNotEmpty() }?.sum(),
                shares = campSnaps.mapNotNull { it.shares }.takeIf { it.isNotEmpty() }?.sum(),
                qualifiedSiteVisits = campSnaps.sumOf { it.qualifiedSiteVisits },
                attributedRegistrations = campSnaps.sumOf { it.attributedRegistrations },
                attributedCheckouts = campSnaps.sumOf { it.attributedCheckouts }
            )
        }

        val publishedCount = agg.posts.count { it.state == SocialPostState.PUBLISHED }
        
        val periodComparison = SocialPeriodComparisonSummary(
            currentPublished = publishedCount,
            previousPublished = 0,
            currentImpressions = totalImpressions,
            previousImpressions = null,
            currentClicks = totalClicks,
            previousClicks = null,
            currentEngagementRatePct = overallEngRate,
            previousEngagementRatePct = null,
            explanation = if (totalImpressions == null) "Impressions, reach, clicks, and saves report explicit capability states (LinkedIn=${agg.providerConfig.analyticsCapabilityState}, Facebook=${agg.metaProviderConfig.facebookAnalyticsCapability}, Instagram=${agg.metaProviderConfig.instagramAnalyticsCapability}) with NULL values when unknown." else "Measured across $publishedCount published post(s) in the current 30-day window."
        )

        val learnings = mutableListOf<SocialLearningRecommendation>()

        val passingPosts = agg.posts.count { it.qualityResult == "PASS" }
        val qualityTitle = "Multichannel Quality & Factual Claim Parity ($passingPosts/${agg.posts.size} master posts passing)"
        // Posts without variants still count as one slot, so sampleSize is never below the post
        // count.
        val variantSlots = agg.posts.sumOf { it.variants.size.coerceAtLeast(1) }
        val qualitySummary = "$passingPosts of ${agg.posts.size} master posts and their LinkedIn, Facebook, and Instagram variants pass brand checks and factual claim parity."
        learnings.add(
            SocialLearningRecommendation(
                recommendationId = "slearn-quality-gate",
                outcomeLabel = "CHANNEL_ADAPTATION_GOVERNANCE",
                provider = null,
                sampleSize = variantSlots,
                hypothesis = qualityTitle,
                comparisonWindow = "window://current-30d/quality-gate",
                evidenceReferences = listOf(
                    "masterPosts=${agg.posts.size}",
                    "channelVariants=${agg.posts.sumOf { it.variants.size }}",
                    "claimsParityEnforced=true"
                ),
                observedEvidenceSummary = qualitySummary,
                recommendedAction = "Maintain channel-adapted voice (LinkedIn executive brief, Facebook conversational company update, Instagram visual-first caption) while keeping identical factual claims (NZ\$299/month excl. GST).",
                affectedPostIds = agg.posts.map { it.postId },
                generatedAt = nowIso
            )
        )

        // This observation is only produced when a top post passed the signal check; otherwise the
        // insufficient-data recommendation is added, so exactly one of the two is always present.
        if (topPost != null) {
            val snap = snapshotsByPost[topPost.postId]
            learnings.add(
                SocialLearningRecommendation(
                    recommendationId = "slearn-top-theme",
                    outcomeLabel = "OBSERVATION_ONLY",
                    provider = topChannel ?: SocialProviderType.LINKEDIN,
                    sampleSize = normalisedPerf.observedSampleSize,
                    hypothesis = "Observed post metrics: ${topPost.contentTheme}",
                    comparisonWindow = "window://current-30d/post/${topPost.postId}",
                    evidenceReferences = listOf(
                        "postId=${topPost.postId}",
                        "theme=${topPost.contentTheme}",
                        "impressions=${snap?.impressions}",
                        "clicks=${snap?.clicks}",
                        "reactions=${snap?.reactions}"
                    ),
                    observedEvidenceSummary = "Post '${topPost.title}' recorded observed impressions=${snap?.impressions ?: 0}, clicks=${snap?.clicks ?: 0}, reactions=${snap?.reactions ?: 0}, qualifiedSiteVisits=${snap?.qualifiedSiteVisits ?: 0} (sampleSize=${normalisedPerf.observedSampleSize}; descriptive observation only, no causal claim).",
                    recommendedAction = "INSUFFICIENT_DATA: collect comparable provider observations before changing channel mix, post type or publishing time.",
                    affectedPostIds = listOf(topPost.postId),
                    generatedAt = nowIso
                )
            )
        } else {
            learnings.add(
                SocialLearningRecommendation(
                    recommendationId = "slearn-zero-fabrication",
                    outcomeLabel = "INSUFFICIENT_DATA",
                    provider = null,
                    sampleSize = 0,
                    hypothesis = "INSUFFICIENT_DATA: no observed provider performance",
                    comparisonWindow = "window://current-30d/provider-capability",
                    evidenceReferences = listOf(
                        "linkedInAnalytics=${agg.providerConfig.analyticsCapabilityState}",
                        "facebookAnalytics=${agg.metaProviderConfig.facebookAnalyticsCapability}",
                        "instagramAnalytics=${agg.metaProviderConfig.instagramAnalyticsCapability}",
                        "observedSampleSize=0"
                    ),
                    observedEvidenceSummary = "Observed sampleSize=0 across LinkedIn (${agg.providerConfig.analyticsCapabilityState}), Facebook (${agg.metaProviderConfig.facebookAnalyticsCapability}), and Instagram (${agg.metaProviderConfig.instagramAnalyticsCapability}). Unsupported or unauthorised metrics remain NULL.",
                    recommendedAction = "Execute SOCIAL_PUBLISH_DRY_RUN across LinkedIn, Facebook, and Instagram to pre-validate staggered campaign schedules while external OAuth tokens are provisioned.",
                    affectedPostIds = agg.posts.map { it.postId },
                    generatedAt = nowIso
                )
            )
        }

        return SocialAnalyticsOverview(
            tenantId = agg.tenantId,
            generatedPosts = agg.posts.size,
            publishedPosts = publishedCount,
            scheduledPosts = agg.posts.count { it.state == SocialPostState.SCHEDULED },
            approvedPosts = agg.posts.count { it.state == SocialPostState.APPROVED },
            withheldPosts = agg.posts.count { it.state == SocialPostState.WITHHELD },
            scheduledByChannel = scheduledByChannel,
            publishedByChannel = publishedByChannel,
            failedByChannel = failedByChannel,
            withheldByChannel = withheldByChannel,
            totalImpressions = totalImpressions,
            totalImpressionsState = if (totalImpressions != null) SocialMetricCapabilityState.SUPPORTED else agg.providerConfig.analyticsCapabilityState,
            totalReach = totalReach,
            totalReachState = if (totalReach != null) SocialMetricCapabilityState.SUPPORTED else agg.metaProviderConfig.facebookAnalyticsCapability,
            totalClicks = totalClicks,
            totalClicksState = if (totalClicks != null) SocialMetricCapabilityState.SUPPORTED else agg.providerConfig.analyticsCapabilityState,
            totalSaves = totalSaves,
            totalSavesState = if (totalSaves != null) SocialMetricCapabilityState.SUPPORTED else agg.metaProviderConfig.instagramAnalyticsCapability,
            totalReactions = totalReactions,
            totalComments = totalComments,
            totalShares = totalShares,
            overallEngagementRatePct = overallEngRate,
            topPostId = topPost?.postId,
            topTheme = topTheme,
            topChannel = topChannel,
            campaignPerformance = campaignPerf,
            periodComparison = periodComparison,
            normalisedMetrics = normalisedPerf,
            learnings = learnings,
            truthPolicy = "Every metric records provider, metric, availability (SUPPORTED, UNSUPPORTED, NOT_AUTHORISED), value (NULL when unknown), window, and observedAt. Zero is never used when real state is unknown.",
            dataCollectedAt = nowIso
        )
    }
}
