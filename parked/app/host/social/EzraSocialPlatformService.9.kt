package app.host.social

import java.time.Instant
import java.util.UUID

class EzraSocialPlatformService(private val clock: () -> Instant) {
    fun scheduleMultiChannelPost(
        tenantId: String,
        actorId: String,
        postId: String,
        request: SocialMultiChannelScheduleRequest,
    ): EzraSocialPlatformState {
        val cleanTenant = requireValidTenant(tenantId)
        // An empty map would create no schedules yet still mark the post SCHEDULED, so it is
        // refused up front.
        if (request.channelSchedules.isEmpty()) {
            throw IllegalArgumentException("At least one channel schedule is required")
        }

        val agg = getOrSeedAggregate(cleanTenant)
        val post = ensurePostHasMultichannelVariants(cleanTenant, requireTenantPost(agg, cleanTenant, postId), agg.channels, agg.accounts, agg.assets)

        val nowIso = clock().toString()
        // Pausing does not reject the request: schedules are still created, but with status
        // PAUSED, and the audit result says PAUSED too.
        val paused = agg.founderControls.schedulePaused || agg.founderControls.globalPause ||
            agg.founderControls.pausedCampaignIds.contains(post.campaignId)

        // Every channel is validated before any variant changes, so one rejected channel throws
        // and leaves the whole post unsaved; no partial schedule is ever written.
        val parsedSchedules = request.channelSchedules.mapValues { (provider, rawTs) ->
            val inst = parseScheduledInstant(rawTs)

            val freqIssues = checkFrequencyPolicy(agg, postId, inst, provider)
            if (freqIssues.isNotEmpty()) {
                throw IllegalStateException("Schedule for $provider rejected by frequency safety policy: " + freqIssues.joinToString("; "))
            }

            val variant = post.variants.firstOrNull { it.provider == provider }
                ?: throw IllegalArgumentException("Variant for $provider not found on post $postId")

            val chCtrl = agg.founderControls.perChannelControls[provider]
            // A per-channel publish mode overrides the founder-wide mode; a channel with no entry
            // falls back to the global one.
            val mode = chCtrl?.publishMode ?: agg.founderControls.publishMode

            val approval = variant.approval
            val isApproved = if (approval?.status == "APPROVED") {
                true
            } else {
                // A post-level approval only covers a variant when its scope is ALL_CHANNELS; the
                // variant's own APPROVED status wins otherwise.
                post.approval?.status == "APPROVED" && post.approval?.scope == "ALL_CHANNELS"
            }

            if (mode == SocialPublishMode.DRAFT_ONLY) {
                throw IllegalStateException("Cannot schedule $provider variant while publishMode is DRAFT_ONLY.")
            }
            if (mode == SocialPublishMode.APPROVAL_REQUIRED && !isApproved) {
                throw IllegalStateException("Cannot schedule $provider variant on post $postId before variant approval.")
            }
            // This gate applies in every publish mode, including modes that skip approval.
            if (!variant.qualityEvaluation.passed || !variant.factualClaimsMatchMaster || !variant.assetRightsVerified) {
                throw IllegalStateException("Cannot schedule $provider variant on post $postId because quality/claims/asset gate did not pass.")
            }

            inst
        }

        val updatedVariants = post.variants.map { variant ->
            val scheduledInstant = parsedSchedules[variant.provider]
            // Published variants keep their old schedule even when the request names their
            // provider; providers absent from the request are left untouched.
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
                metrics = variant.metricsState,
                idempotencyKey = variant.idempotencyKey,
            )
        }

        // LinkedIn's schedule leads; otherwise the earliest channel schedule, then the post's own.
        val primarySchedule = updatedVariants.firstOrNull { it.provider == SocialProviderType.LINKEDIN }?.schedule
            ?: updatedVariants.mapNotNull { it.schedule }.minByOrNull { it.scheduledAt }
            ?: post.schedule

        val updatedPost = post.copy(
            state = if (post.state == SocialPostState.PUBLISHED) SocialPostState.PUBLISHED else SocialPostState.SCHEDULED,
            schedule = primarySchedule,
            variants = updatedVariants,
            channelStates = updatedChannelStates,
            updatedAt = nowIso,
        )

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

    fun cancelScheduledPost(
        tenantId: String,
        actorId: String,
        postId: String,
        reason: String = "Cancelled by operator",
    ): EzraSocialPlatformState {
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        val post = ensurePostHasMultichannelVariants(cleanTenant, requireTenantPost(agg, cleanTenant, postId), agg.channels, agg.accounts, agg.assets)

        // Only a fully published post is refused; a post with some published variants can still be
        // cancelled, and those variants keep their state.
        if (post.state == SocialPostState.PUBLISHED) {
            throw IllegalStateException("Cannot cancel post $postId because it is already PUBLISHED.")
        }

        val nowIso = clock().toString()

        val updatedVariants = post.variants.map { variant ->
            if (variant.state == SocialPostState.PUBLISHED) return@map variant
            variant.copy(
                state = SocialPostState.CANCELLED,
                schedule = variant.schedule?.copy(
                    queueMessageId = null,
                    queuedAt = null,
                    status = "CANCELLED",
                    failureReason = sanitizeCopy(reason),
                ),
                updatedAt = nowIso
            )
        }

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
                metrics = variant.metricsState,
                idempotencyKey = variant.idempotencyKey,
            )
        }

        val updatedPost = post.copy(
            state = SocialPostState.CANCELLED,
            schedule = post.schedule?.copy(
                queueMessageId = null,
                queuedAt = null,
                status = "CANCELLED",
                failureReason = sanitizeCopy(reason),
            ),
            variants = updatedVariants,
            channelStates = updatedChannelStates,
            updatedAt = nowIso,
        )

        // The reason is passed through sanitizeCopy before it reaches the schedule and the audit
        // trail.
        val auditEvent = buildAuditEvent(cleanTenant, actorId, postId, "SOCIAL_POST_CANCELLED", "CANCELLED", sanitizeCopy(reason))
        val next = agg.copy(
            posts = agg.posts.map { if (it.postId == postId) updatedPost else it },
            auditTrail = listOf(auditEvent) + agg.auditTrail,
            updatedAt = nowIso
        )
        saveAggregate(cleanTenant, next)
        return toPlatformState(next)
    }

}
