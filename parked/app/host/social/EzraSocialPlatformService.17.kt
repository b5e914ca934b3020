package app.host.social

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

class EzraSocialPlatformService(
    private val dsl:         DSLContext,
    private val contentGate: ContentSafetyGate,
    private val policyGate:  OAuthTokenPolicyGate,
    private val qualityGate: SocialQualityGate,
) {
    companion object {
        /**
         * Field names a client is not allowed to set directly in a mutation payload; channel,
         * asset, approval, token, ordering and dispute fields are owned by the service.
         */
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
    }

    // ── Calendar view ─────────────────────────────────────────────────────────

    private fun buildCalendarProjection(
        aggregate:     StoredSocialPlatformAggregate,
        granularity:   SocialCalendarGranularity,
        referenceDate: LocalDate,
    ): SocialCalendarProjection {
        // The range is inclusive on both ends. WEEK spans seven days starting at the reference
        // date itself, not at a week boundary: a Wednesday gives Wednesday through the following
        // Tuesday. MONTH ignores the reference day and covers the whole month, e.g. any day in
        // February 2024 gives the 1st to the 29th.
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
            // Channel states come from the post when it has any; otherwise they are derived per
            // provider from the variants, and a later variant of the same provider overwrites an
            // earlier one in associate.
            val channelMap = if (post.channelStates.isNotEmpty()) {
                post.channelStates.mapValues { it.value.status }
            } else {
                // Fallback: build from variant states
                post.variants.associate { it.provider to it.state }
            }
            // A post with variants yields one entry per variant in range, so the same post can
            // appear several times on one day; a post without variants yields at most one entry.
            if (post.variants.isNotEmpty()) {
                // One entry per variant
                for (variant in post.variants) {
                    // The date source is tried from most to least specific: the variant's own
                    // schedule, then its publish time, then the post's schedule and publication,
                    // and finally createdAt, which is non-null, so every variant yields a
                    // candidate timestamp.
                    val rawIso = variant.schedule?.scheduledAt
                        ?: variant.publishedAt
                        ?: post.schedule?.scheduledAt
                        ?: post.publication?.publishedAt
                        ?: post.createdAt
                    val postDate = runCatching {
                        // A timestamp that is not a full ISO instant falls back to its first ten
                        // characters read as a yyyy-MM-dd date, so "2024-05-03T10:00" without an
                        // offset still lands on 3 May; if neither parse works the variant is
                        // silently left off the calendar.
                        Instant.parse(rawIso).atZone(ZoneOffset.UTC).toLocalDate()
                    }.getOrElse { runCatching { LocalDate.parse(rawIso.take(10)) }.getOrNull() } ?: continue

                    // Entries outside the inclusive range are dropped before any asset validation
                    // runs.
                    if (postDate.isBefore(startDate) || postDate.isAfter(endDate)) continue
                    // Time is UTC and cut to HH:mm, e.g. "14:30:15" becomes "14:30"; when only a
                    // bare date parsed, the entry shows "09:00" so it still sorts inside its day.
                    val timeStr = runCatching { Instant.parse(rawIso).atZone(ZoneOffset.UTC).toLocalTime().toString().take(5) }.getOrDefault("09:00")
                    // Only the first component of the validation result is used; it decides
                    // between APPROVED_ASSET and INVALID_ASSET, while an empty asset list is
                    // reported as TEXT_NO_ASSET regardless of it.
                    val (assetsValid) = qualityGate.validateAssets(variant.format, variant.assetIds, aggregate.assets)
                    entries += SocialCalendarViewEntry(
                        date             = postDate.toString(),
                        timeHhMm         = timeStr,
                        channelId        = variant.channelId,
                        provider         = variant.provider,
                        campaignId       = post.campaignId,
                        contentTheme     = post.contentTheme,
                        postId           = post.postId,
                        postTitle        = variant.title,
                        state            = variant.state,
                        approvalStatus   = variant.approval?.status ?: post.approval?.status ?: "PENDING",
                        publicationStatus = variant.publication?.status ?: variant.schedule?.status ?: "UNSCHEDULED",
                        contentSafety    = if (variant.assetIds.isEmpty()) "TEXT_NO_ASSET" else if (assetsValid) "APPROVED_ASSET" else "INVALID_ASSET",
                        channelStates    = channelMap,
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
                entries += SocialCalendarViewEntry(
                    date             = postDate.toString(),
                    timeHhMm         = timeStr,
                    channelId        = post.channelId,
                    provider         = SocialProviderType.LINKEDIN,   // unspecified at post level
                    campaignId       = post.campaignId,
                    contentTheme     = post.contentTheme,
                    postId           = post.postId,
                    postTitle        = post.title,
                    state            = post.state,
                    approvalStatus   = post.approval?.status ?: "PENDING",
                    publicationStatus = post.publication?.status ?: post.schedule?.status ?: "UNSCHEDULED",
                    contentSafety    = if (post.assetIds.isEmpty()) "TEXT_NO_ASSET" else if (assetsValid) "APPROVED_ASSET" else "INVALID_ASSET",
                    channelStates    = channelMap,
                )
            }
        }

        // Dates are ISO yyyy-MM-dd and times zero-padded HH:mm, so plain string order matches
        // chronological order; channelId breaks ties between entries at the same minute.
        val sorted = entries.sortedWith(compareBy<SocialCalendarViewEntry> { it.date }.thenBy { it.timeHhMm }.thenBy { it.channelId })
        return SocialCalendarProjection(
            tenantId        = aggregate.tenantId,
            granularity     = granularity,
            referenceDate   = referenceDate.toString(),
            startDate       = startDate.toString(),
            endDate         = endDate.toString(),
            entries         = sorted,
            scheduledCount  = sorted.count { it.state == SocialPostState.SCHEDULED },
            publishedCount  = sorted.count { it.state == SocialPostState.PUBLISHED },
        )
    }

}

/**
 * Everything stored for one tenant; archivedAt is null while the tenant is active.
 */
data class StoredSocialPlatformAggregate(
    val tenantId:          String,
    val socialPlatformDim: SocialPlatformDimension,
    val channels:          List<SocialChannelRecord>,
    val credentials:       List<SocialOAuthCredential>,
    val assets:            List<SocialAssetRecord>,
    val campaigns:         List<SocialCampaignRecord>,
    val posts:             List<SocialPost>,
    val publications:      List<SocialPublicationRecord>,
    val events:            List<SocialAuditEventRecord>,
    val archivedAt:        String? = null,
)

data class SocialPlatformSchemaProjection(
    val schemaVersion:         String,
    val providers:             List<SocialProviderType>,
    val tiers:                 List<SocialTier>,
    val providerCapabilities:  Map<String, List<String>>,
    val apiSurfaces:           List<SocialApiSurfaceDescriptor>,
    val channelFamilies:       Map<String, List<ProviderChannelFamilyDescriptor>>,
    val contentFormats:        Map<String, List<SocialContentFormatDescriptor>>,
    val assetKinds:            List<String>,
    val publicationStatuses:   List<String>,
    val campaignStatuses:      List<String>,
    val postLifecycleStates:   List<String>,
    val channelLifecycleStates: List<String>,
    val lineageStates:         List<String>,
    val dimension:             SocialPlatformDimension,
)

data class SocialPlatformStateProjection(
    val tenantId:          String,
    val dimension:         SocialPlatformDimension,
    val channels:          List<SocialChannelRecord>,
    val credentialStates:  List<SocialOAuthCredentialSummary>,
    val calendarSummary:   SocialCalendarSummary,
    val campaigns:         List<SocialCampaignRecord>,
    val posts:             List<SocialPostRecord>,
    val publications:      List<SocialPublicationRecord>,
)

/**
 * partialCount and disputedCount default to zero so summaries built without those states still
 * construct.
 */
data class SocialCalendarSummary(
    val totalEntries:     Int,
    val scheduledCount:   Int,
    val publishedCount:   Int,
    val draftCount:       Int,
    val failedCount:      Int,
    val partialCount:     Int        = 0,
    val disputedCount:    Int        = 0,
)

/**
 * Both identifiers are optional; callers may supply either or neither.
 */
data class SocialPlatformSeedRequest(
    val contextId: String? = null,
    val tenantId:  String? = null,
)

data class SocialPlatformSeedResult(
    val accepted:          Boolean,
    val state:             SocialPlatformStateProjection,
    val seededChannels:    Int,
    val seededCampaigns:   Int,
    val seededPosts:       Int,
    val seededPublications: Int,
    val budget:            TenantSeedBudgetProjection? = null,
)

data class SocialQualityEvaluationRequest(
    val text:                      String,
    val providers:                 List<String>  = emptyList(),
    val threadSegments:            List<String>  = emptyList(),
    val formats:                   List<String>  = emptyList(),
    val assetIds:                  List<String>  = emptyList(),
    val declaredNarrativePositions: List<String> = emptyList(),
)

data class EzraSocialPlatformSnapshot(
    val schema:           SocialPlatformSchemaProjection,
    val state:            SocialPlatformStateProjection,
    val aggregates:       List<StoredSocialPlatformAggregate>,
    val tiers:            List<SocialTierProjection>,
    val evaluation:       SocialQualityEvaluationResult,
    val contentSafety:    ContentSafetyScanResult,
    val publishValidation: SocialContentValidationResult,
    val qualityRubric:    SocialQualityRubricProjection,
    val postChecklist:    SocialPostChecklistEvaluation,
)
