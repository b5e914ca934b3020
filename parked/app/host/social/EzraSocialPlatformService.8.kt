package app.host.social

import java.time.Instant
import java.util.Locale
import java.util.UUID

class EzraSocialPlatformService(
    private val clock: () -> Instant,
    private val qualityGate: SocialQualityGate
) {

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
        // Only the first variant for the provider is checked here, but the map below replaces
        // every variant with that provider.
        val targetVariant = post.variants.firstOrNull { it.provider == provider }
            ?: throw IllegalArgumentException("Channel variant for $provider not found on post $postId")
        val now = clock().toString()
        val normDecision = decision.trim().uppercase(Locale.ROOT)

        // Any decision other than WITHHOLD or REJECT counts as an approval, so a blank or
        // misspelled decision takes the approve path and must pass both checks below.
        val updatedVariant = if (normDecision != "WITHHOLD" && normDecision != "REJECT") {
            // Approval requires the variant's factual claims to match the master post; a failing
            // check throws IllegalStateException and nothing is saved.
            check(targetVariant.factualClaimsMatchMaster) {
                "Cannot approve $provider variant on post $postId: factual claims or evidenceRefs diverge from master post."
            }
            // Both the quality evaluation and asset rights must pass, and the message lists the
            // blocking reasons joined by "; ".
            check(targetVariant.qualityEvaluation.passed && targetVariant.assetRightsVerified) {
                "Cannot approve $provider variant on post $postId: quality or asset gate failed (" +
                    targetVariant.qualityEvaluation.blockingReasons.joinToString("; ") + ")."
            }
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
        // The channel state is rebuilt from the updated variant; only the external publication id
        // and permalink carry over from the previous entry when the variant has none.
        val updatedChannelStates = post.channelStates.toMutableMap().apply {
            val prev = this[provider]
            this[provider] = SocialChannelPublicationState(
                provider = provider,
                channelId = updatedVariant.channelId,
                externalPublicationId = updatedVariant.externalPublicationId ?: prev?.externalPublicationId,
                externalPermalink = prev?.externalPermalink,
                state = updatedVariant.state,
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
                // An existing master approval is never replaced, even by a later LinkedIn
                // approval.
                post.approval ?: updatedVariant.approval
            } else {
                post.approval
            }
        // An approved LinkedIn variant promotes a draft or pending master post to APPROVED.
        val masterState =
            if (provider == SocialProviderType.LINKEDIN && updatedVariant.state == SocialPostState.APPROVED) {
                // Only DRAFT and READY_FOR_APPROVAL are promoted; a post already SCHEDULED or
                // further along keeps its state.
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
        // The aggregate is saved only after every check has passed, so a failed approval leaves
        // stored state unchanged.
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
            // Per-channel schedules take precedence over provider and scheduledAt on the request.
            return scheduleMultiChannelPost(
                tenantId = tenantId,
                actorId = actorId,
                postId = postId,
                request = SocialMultiChannelScheduleRequest(
                    channelSchedules = request.channelSchedules,
                    defaultTimezone = request.timezone,
                    maxAttempts = request.maxAttempts
                )
            )
        }
        // If a specific non-LinkedIn provider is requested, use the multi-channel path.
        if (request.provider != null && request.provider != SocialProviderType.LINKEDIN) {
            // A single non-LinkedIn provider is wrapped as a one-entry channel map, so it follows
            // the same multi-channel rules.
            return scheduleMultiChannelPost(
                tenantId = tenantId,
                actorId = actorId,
                postId = postId,
                request = SocialMultiChannelScheduleRequest(
                    channelSchedules = mapOf(request.provider to request.scheduledAt),
                    defaultTimezone = request.timezone,
                    maxAttempts = request.maxAttempts
                )
            )
        }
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
        val scheduledInstant = parseScheduledInstant(request.scheduledAt)
        // Only the first component of the asset validation result is used here; any reasons it
        // carries are dropped.
        val assetsOk = qualityGate.validateAssets(post.format, post.assetIds, agg.assets).component1()

        val approvalGranted = post.approval?.status == "APPROVED"

        // Runs before the frequency check so that an invalid transition is reported ahead of any
        // policy conflict.
        SocialPostStateMachine.validateTransition(
            current = post.state,
            next = SocialPostState.SCHEDULED,
            qualityEvaluation = post.qualityEvaluation,
            assetsValid = assetsOk,
            publishMode = agg.founderControls.publishMode,
            approvalGranted = approvalGranted,
            liveFlagActive = agg.founderControls.liveAutonomousSocialPublishingEnabled
        )

        // Frequency is checked against LinkedIn only, even though other approved variants may be
        // scheduled below.
        val frequencyIssues = checkFrequencyPolicy(
            agg = agg,
            targetPostId = postId,
            candidateInstant = scheduledInstant,
            provider = SocialProviderType.LINKEDIN
        )
        check(frequencyIssues.isEmpty()) {
            "Schedule rejected by frequency safety policy: ${frequencyIssues.joinToString("; ")}"
        }

        // A paused schedule is still stored and audited, with status PAUSED instead of SCHEDULED.
        val shouldPauseSchedule = agg.founderControls.schedulePaused ||
            agg.founderControls.globalPause ||
            agg.founderControls.pausedCampaignIds.contains(post.campaignId)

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
            // Variants not targeted keep their existing state and schedule untouched.
            if (!isTargetProvider) return@map v
            // Each variant gets its own schedule id and channel, while the time, timezone,
            // attempts and status are shared with the master schedule.
            val chSchedule = schedule.copy(
                scheduleId = "ssched-${v.provider.name.lowercase()}-${UUID.randomUUID().toString().take(8)}",
                provider = v.provider,
                channelId = v.channelId
            )
            v.copy(state = SocialPostState.SCHEDULED, schedule = chSchedule, updatedAt = now)
        }
        // Unlike the approval path, this replaces the whole channel-state map, so entries for
        // providers without a variant are dropped.
        val updatedChannelStates = updatedVariants.associate { v ->
            val prev = post.channelStates[v.provider]
            v.provider to SocialChannelPublicationState(
                provider = v.provider,
                channelId = v.channelId,
                externalPublicationId = v.externalPublicationId ?: prev?.externalPublicationId,
                externalPermalink = prev?.externalPermalink,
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
}
