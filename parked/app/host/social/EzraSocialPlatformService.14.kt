package app.host.social

import java.time.Instant
import java.util.UUID

/**
 * Aggregates are kept in memory per tenant. The store is optional, and the clock can be injected
 * so timestamps can be predicted.
 */
class EzraSocialPlatformService(
    private val store: SocialPlatformStore? = null,
    private val clock: () -> Instant = { Instant.now() },
    private val qualityGate: SocialQualityGate = SocialQualityGate(),
    private val instructorEzra: InstructorEzra = InstructorEzra()
) {

    private val aggregates = mutableMapOf<String, StoredSocialPlatformAggregate>()
    private val writeMutex = Any()

    companion object {
        const val AUD_PLATFORM_V2 = "aud://social-media-operator-platform-v2"
        const val AUD_CONNECTOR = "aud://social-platform-connector-v1"
        const val AUD_SCHEDULER = "aud://social-scheduler-v1"
        const val AUD_QUALITY_GPT = "aud://social-quality-gpt-v1"
        const val AUD_IMAGE = "aud://social-image-pipeline-v1"
        const val AUD_RSS = "aud://social-rss-worker-v1"
        const val AUD_APPROVAL = "aud://social-approval-publication-v1"
        val DEFAULT_AUDIENCES: List<String> = listOf(
            AUD_PLATFORM_V2,
            AUD_CONNECTOR,
            AUD_SCHEDULER,
            AUD_QUALITY_GPT,
            AUD_IMAGE,
            AUD_RSS,
            AUD_APPROVAL
        )
    }

    /**
     * Scheduler hardening: safely recover stuck publishing locks/schedules on host restart
     * without zombies and without overwriting state of independently-successfully-published channels.
     */
    @Synchronized
    fun recoverStuckSchedulesOnRestart(
        tenantId: String,
        actorId: String = "host-restart-recovery"
    ): Int {
        // The tenant is validated before any aggregate is read or seeded.
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        val nowIso = clock().toString()

        // Counts each stuck variant and each stuck parent post separately; a post whose parent and
        // two variants are stuck adds 3.
        var recoveredCount = 0
        val updatedPosts = agg.posts.map { post ->
            var postChanged = false

            // Check variants first
            val updatedVariants = post.variants.map { v ->
                val scheduleState = v.schedule
                val isPublished = v.state == SocialPostState.PUBLISHED
                val isClaimed = v.state == SocialPostState.PUBLISHING || scheduleState?.claimLockId != null

                // A variant counts as stuck if it is PUBLISHING or still holds a claim lock,
                // unless it already reached PUBLISHED. Published variants keep their state even
                // when a lock lingers, so a channel that succeeded independently is never
                // downgraded.
                if (isClaimed && !isPublished) {
                    recoveredCount++
                    postChanged = true
                    // Stuck variants become FAILED with PUBLICATION_UNCONFIRMED rather than
                    // returning to a retryable state, because the provider may have accepted the
                    // post before the restart; retrying blindly could publish twice.
                    v.copy(
                        state = SocialPostState.FAILED,
                        failureCategory = SocialFailureCategory.PUBLICATION_UNCONFIRMED,
                        failureReason = "Interrupted publication requires provider reconciliation before retry.",
                        schedule = scheduleState?.copy(
                            state = "FAILED_TERMINAL",
                            claimLockId = null,
                            claimedAt = null,
                            lastErrorMessage = null,
                            failureCategory = SocialFailureCategory.PUBLICATION_UNCONFIRMED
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

            // Both branches return the same variants; a stuck parent changes only the count and
            // the post's own fields below, never the variant list.
            val finalVariants = if (parentIsClaimed && !parentIsPublished) {
                recoveredCount++
                postChanged = true
                updatedVariants
            } else {
                updatedVariants
            }

            // Channel states are rebuilt only for posts that changed, so untouched posts keep
            // their stored map unchanged.
            if (postChanged) {
                // The map is keyed by provider, so if two variants share a provider the later one
                // wins. Channels with no variant are dropped from the rebuilt map.
                val postUpdatedChannelStates = finalVariants.associate { v ->
                    val prev = post.channelStates[v.provider]
                    // A variant value takes priority, but a previously recorded external id or
                    // permalink is kept when the variant lacks one, so recovery does not erase
                    // evidence of an earlier publication.
                    val extId = v.externalPublicationId ?: prev?.externalPublicationId
                    val extPermalink = v.publication?.externalPermalink ?: prev?.externalPermalink

                    v.provider to SocialChannelPublicationState(
                        provider = v.provider,
                        channelId = v.channelId,
                        externalPublicationId = extId,
                        externalPermalink = extPermalink,
                        state = v.state,
                        scheduledAt = v.schedule?.scheduledAt,
                        publishedAt = v.publishedAt,
                        failureCategory = v.failureCategory,
                        failureReason = v.failureReason,
                        retryCount = v.retryCount,
                        metricsState = v.metricsState,
                        idempotencyKey = v.idempotencyKey
                    )
                }

                // Same test as the variant check: PUBLISHING or holding a lock, but not PUBLISHED.
                val parentStuck = parentIsClaimed && !parentIsPublished
                post.copy(
                    state = if (parentStuck) SocialPostState.FAILED else post.state,
                    schedule = if (parentStuck) {
                        parentScheduleState?.copy(
                            state = "FAILED_TERMINAL",
                            claimLockId = null,
                            claimedAt = null,
                            lastErrorMessage = null,
                            failureCategory = SocialFailureCategory.PUBLICATION_UNCONFIRMED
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

        // With nothing recovered, nothing is saved and no audit event is written, so repeated
        // restarts with no stuck work leave the aggregate untouched.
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
        val cleanTenant = requireValidTenant(tenantId)
        require(request.commentText.isNotBlank()) { "Comment text is required" }

        val agg = getOrSeedAggregate(cleanTenant)
        val post = requireTenantPost(agg, cleanTenant, postId)

        val nowIso = clock().toString()

        // Heuristic classification of comment
        val text = request.commentText.lowercase()
        // Branches are checked in order, and the first match wins. For example, "how much does it
        // cost" is PRICING_QUESTION because "cost" is tested before "how". Text that matches
        // nothing falls back to PRODUCT_INQUIRY.
        val classification = when {
            text.contains("price") || text.contains("cost") || text.contains("gst") || text.contains("nzd") -> "PRICING_QUESTION"
            // "how" is a plain substring test, so any word containing it, such as "show", also
            // matches.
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

        // The reply text is passed as the cta and the copy is empty, so the gate judges only the
        // drafted reply against the cited capability and pricing sources.
        val evaluation = qualityGate.evaluatePost(
            draftId = "Reply to ${request.authorName} on ${post.title}",
            copy = "",
            cta = recommendedReply,
            linkedProductTruth = post.targetUrl,
            citedCapabilities = listOf("CALDER is commercially available at NZ$299/month excluding applicable GST with Xero/CSV import, 12-month cash forecast, scenario modeling, and CFO Board Packs."),
            citedPricingSources = listOf(
                "colter://capability/calder-xero-csv-forecast-board-pack",
                "colter://pricing/exec-calder/nzd-29900-month-excl-gst"
            )
        )

        // Only LinkedIn, Facebook and Instagram can be live-ready, and only when the matching
        // capability is SUPPORTED. Any other provider is always treated as not ready.
        val liveCommentReplyReady = when (request.provider) {
            SocialProviderType.LINKEDIN -> agg.providerConfig.commentWriteCapabilityState == SocialMetricCapabilityState.SUPPORTED
            SocialProviderType.FACEBOOK -> agg.metaProviderConfig.facebookCommentCapability == SocialMetricCapabilityState.SUPPORTED
            SocialProviderType.INSTAGRAM -> agg.metaProviderConfig.instagramCommentCapability == SocialMetricCapabilityState.SUPPORTED
            else -> false
        }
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

        // The id uses the first 10 characters of a random UUID, which are the first 8 hex digits,
        // a dash and one more digit.
        val commentId = "scomm-${UUID.randomUUID().toString().take(10)}"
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
            recommendedReply = recommendedReply,
            replyQualityEvaluation = evaluation,
            approvalState = if (evaluation.passed) "READY_FOR_APPROVAL" else "WITHHELD",
            liveReplyCapabilityReady = liveCommentReplyReady,
            liveReplyBlockerReason = blockerReason,
            createdAtUtc = nowIso
        )

        val auditEvent = buildAuditEvent(
            tenantId = cleanTenant,
            actorId = actorId,
            entityId = commentId,
            action = "SOCIAL_COMMENT_INGESTED_AND_DRAFTED",
            result = "${commentItem.classification} (${commentItem.approvalState})",
            details = "postId=$postId, provider=${request.provider.name}, author=${commentItem.authorName}"
        )

        // New comments go first, matching the newest-first order of the audit trail.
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
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)

        // Lookup also matches the tenant, so a comment id from another tenant is reported as not
        // found.
        val comment = agg.comments.find { it.commentId == commentId && it.tenantId == cleanTenant }
            ?: throw IllegalArgumentException("Comment $commentId not found for tenant $cleanTenant")

        // Withholding is always allowed, but approval requires a passed quality gate. That check
        // happens before any state changes, so nothing is saved when approval is refused.
        if (approved && !comment.replyQualityEvaluation.passed) {
            throw IllegalStateException(
                "Cannot approve reply for comment $commentId because SOCIAL_QUALITY_GATE did not pass."
            )
        }

        val nowIso = clock().toString()
        // Withholding clears approvedBy and approvedAtUtc, so an earlier approval does not survive
        // being withheld.
        val updatedComment = comment.copy(
            approvalState = if (approved) "APPROVED" else "WITHHELD",
            approvedBy = if (approved) actorId else null,
            approvedAtUtc = if (approved) nowIso else null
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
}
