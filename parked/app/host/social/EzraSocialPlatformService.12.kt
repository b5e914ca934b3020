package app.host.social

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

// This file shows part 12 of 23 of the EzraSocialPlatformService class. This part holds the
// publish-a-channel-variant flow: it checks the variant and the post, guards against duplicate
// publication, applies the founder controls, calls the connector and stores the outcome.
// Members this part uses but declares elsewhere:
//   fun toPlatformState(aggregate: StoredSocialPlatformAggregate, date: LocalDate = ...): EzraSocialPlatformState
//   private fun checkFrequencyPolicy(agg: StoredSocialPlatformAggregate, targetPostId: String, candidateInstant: Instant, provider: SocialProviderType): List<String>
//   private fun requireValidTenant(tenantId: String): String
//   private fun getOrSeedAggregate(tenantId: String): StoredSocialPlatformAggregate
//   private fun saveAggregate(tenantId: String, agg: StoredSocialPlatformAggregate)
//   private fun buildAuditEvent(tenantId: String, actorId: String, entityId: String, action: String, result: String, details: String): SocialAuditEvent
//   by name only: ensurePostHasMultichannelVariants, publishPost, requireTenantPost
class EzraSocialPlatformService(
    private val clock: () -> Instant,
    private val facebookConnector: MetaSocialPublishingConnector,
    private val instagramConnector: MetaSocialPublishingConnector,
) {

    @Synchronized
    fun publishChannelVariant(
        tenantId: String,
        actorId: String,
        postId: String,
        provider: SocialProviderType,
        founderLivePublishAuthorised: Boolean,
    ): EzraSocialPlatformState {
        // LinkedIn goes through the post-level publish flow. None of the checks below apply to it.
        if (provider == SocialProviderType.LINKEDIN) {
            return publishPost(tenantId, actorId, postId, founderLivePublishAuthorised, null)
        }

        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        // Variants are ensured before lookup, so a post with no stored variant for a channel can
        // still resolve one here.
        val post = ensurePostHasMultichannelVariants(
            cleanTenant,
            requireTenantPost(agg, cleanTenant, postId),
            agg.channels,
            agg.accounts,
            agg.assets,
        )

        val variant = post.variants.firstOrNull { it.provider == provider }
            ?: throw IllegalArgumentException("Variant for $provider not found on post $postId")

        // An unconfirmed outcome means the provider may already hold the post. Publishing again
        // could create a duplicate, so a retry is refused until the variant is reconciled.
        if (variant.failureCategory == SocialFailureCategory.PUBLICATION_UNCONFIRMED) {
            throw IllegalStateException(
                "Publication outcome is unknown. Reconcile with the provider before retrying $provider on post $postId.",
            )
        }

        val now = clock().toString()

        // A repeat request for a variant that is already published does not fail. It is recorded
        // as an idempotent skip in the audit trail and returns the current state without calling
        // the provider. This happens only when the variant state and its publication status are
        // both PUBLISHED.
        if (variant.state == SocialPostState.PUBLISHED) {
            val existingPublication = variant.publication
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

        // The same idempotency key and provider already published on a different post counts as a
        // duplicate. Other posts' variants are checked because the key, not the post id,
        // identifies the publication.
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

        // A PUBLISHING variant is refused only while its schedule holds a claim lock. A PUBLISHING
        // variant with no lock, or with no schedule, falls through to the gates below.
        if (variant.state == SocialPostState.PUBLISHING && variant.schedule?.claimLockId != null) {
            throw IllegalStateException("Channel ${provider.name} on post $postId is currently locked in PUBLISHING state.")
        }

        // A per-channel control can only disable a channel or add paused campaigns. The global
        // channelEnabled and globalPause flags block publishing no matter what the channel says.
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

        // A channel-level publishMode overrides the global one. Approval counts either on the
        // variant itself or on the post when it was approved for ALL_CHANNELS.
        val publishMode = chControl?.publishMode ?: agg.founderControls.publishMode
        val isApproved = variant.approval?.status == "APPROVED" ||
            (post.approval?.status == "APPROVED" && post.approval?.scope == "ALL_CHANNELS")

        if (publishMode == SocialPublishMode.DRAFT_ONLY) {
            throw IllegalStateException("Cannot publish ${provider.name} variant while publishMode is DRAFT_ONLY.")
        }
        if (publishMode == SocialPublishMode.APPROVAL_REQUIRED && !isApproved) {
            throw IllegalStateException("Cannot publish ${provider.name} variant on post $postId without channel approval.")
        }

        // All three content gates must pass. Any single failure blocks publishing, regardless of
        // approval or publish mode.
        if (!variant.qualityEvaluation.passed || !variant.factualClaimsMatchMaster || !variant.assetRightsVerified) {
            throw IllegalStateException("Cannot publish ${provider.name} variant on post $postId: quality/claims/asset gate failed.")
        }

        // Frequency issues are collected as a list and reported together in one exception, joined
        // with "; ".
        val freqIssues = checkFrequencyPolicy(agg, postId, clock(), provider)
        if (freqIssues.isNotEmpty()) {
            throw IllegalStateException("Cannot publish ${provider.name} variant on post $postId: ${freqIssues.joinToString("; ")}")
        }

        // Connection status always comes from facebookConnector, even for Instagram. Only the
        // publish call below goes to the provider-specific connector.
        val status = facebookConnector.metaConnectionStatus(cleanTenant, agg.metaProviderConfig)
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
        // This save must happen before the connector call. If the process stops mid-request, the
        // stored variant stays PUBLICATION_UNCONFIRMED and the check near the top blocks any blind
        // retry.
        saveAggregate(cleanTenant, agg.copy(posts = publishingPosts))

        val result = targetConnector.publishChannelPost(
            tenantId = cleanTenant,
            provider = provider,
            post = post,
            variant = variant,
            status = status,
            assets = agg.assets,
            idempotencyKey = variant.idempotencyKey,
            experimentalGatePassed = founderLivePublishAuthorised || agg.founderControls.liveAutonomousSocialPublishingEnabled || chControl?.autoPublishAuthority == true,
        )

        val resolvedAnalyticsState = if (provider == SocialProviderType.INSTAGRAM) {
            status.instagramAnalyticsCapability
        } else {
            status.facebookAnalyticsCapability
        }

        val resolvedVariant = if (result.success) {
            val pub = SocialPublication(
                id = "spub-${provider.name.lowercase()}-${UUID.randomUUID().toString().take(8)}",
                postId = postId,
                tenantId = cleanTenant,
                provider = provider,
                channelId = variant.channelId,
                idempotencyKey = variant.idempotencyKey,
                sourceMode = "LIVE",
                externalPostId = result.externalPostUrn,
                externalPermalink = result.externalPermalink,
                requestPayloadJson = result.requestPayloadJson,
                responseHttpStatus = result.httpStatus,
                publishedAt = result.publishedAt ?: now,
                metricsState = resolvedAnalyticsState,
                status = "PUBLISHED",
            )
            // On success the claim lock is cleared and the schedule is marked COMPLETED. Earlier
            // failure fields are reset so the PUBLICATION_UNCONFIRMED marker no longer applies.
            variant.copy(
                state = SocialPostState.PUBLISHED,
                schedule = variant.schedule?.copy(
                    claimLockId = null,
                    claimedAt = null,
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
            // The attempt count comes from the schedule when one exists and from retryCount
            // otherwise. The result is written back to both, so they stay in step.
            val nextAttempt = (variant.schedule?.attemptCount ?: variant.retryCount) + 1
            val maxAttempts = variant.schedule?.maxAttempts ?: 3
            val isRetryable = result.failureCategory in setOf(
                SocialFailureCategory.NETWORK_FAILED,
                SocialFailureCategory.RATE_LIMITED,
                SocialFailureCategory.PROVIDER_ERROR,
            )
            // A retryable failure on its final allowed attempt is recorded as RETRY_EXHAUSTED, not
            // as its own category. Non-retryable failures keep the connector's category, or
            // PROVIDER_ERROR when the connector gives none. With maxAttempts 3 and no earlier
            // attempts, attempt 1 retries after 15 minutes, attempt 2 after 30, and attempt 3
            // becomes RETRY_EXHAUSTED.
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
                    claimedAt = null,
                    attemptCount = nextAttempt,
                    nextRetryAt = nextRetry,
                    lastFailureCategory = failureCat,
                    lastFailureMessage = result.failureMessage,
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

        // channelStates mirrors the resolved variant, so the per-provider summary matches the
        // variant fields stored on the post.
        val channelStates = post.channelStates.toMutableMap()
        channelStates[provider] = SocialChannelPublicationState(
            provider = provider,
            channelId = resolvedVariant.channelId,
            externalPublicationId = resolvedVariant.externalPublicationId,
            externalPermalink = resolvedVariant.publication?.externalPermalink,
            state = resolvedVariant.state,
            scheduledAt = resolvedVariant.schedule?.scheduledAt,
            publishedAt = resolvedVariant.publishedAt,
            failureCategory = resolvedVariant.failureCategory,
            failureMessage = resolvedVariant.failureReason,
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

        // The final aggregate is built from the aggregate loaded at the start, with the resolved
        // post swapped in. The new audit event goes first, giving newest-first order.
        val next = agg.copy(
            posts = agg.posts.map { p -> if (p.postId == postId) resolvedPost else p },
            auditTrail = listOf(audit) + agg.auditTrail,
            updatedAt = now,
        )
        saveAggregate(cleanTenant, next)
        return toPlatformState(next)
    }
}
