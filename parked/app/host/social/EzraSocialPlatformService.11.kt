package app.host.social

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

// Social platform service. Publishing is serialized through the service monitor and state is stored per tenant.
class EzraSocialPlatformService(
    private val clock: () -> Instant,
    private val connector: SocialPublishingConnector,
    private val qualityGate: SocialQualityGate,
) {
    /**
     * The check-then-write sequence below runs under this object's monitor, so two calls on the
     * same service instance cannot both pass the guards for one post.
     */
    @Synchronized
    fun publishPost(
        tenantId: String,
        actorId: String,
        postId: String,
        founderLivePublishAuthorised: Boolean,
        provider: SocialProviderType? = null,
    ): EzraSocialPlatformState {
        // Only a null provider or LINKEDIN continues on this path. Any other provider is handled
        // by the variant path before tenant validation or any guard here runs.
        if (provider != null && provider != SocialProviderType.LINKEDIN) {
            return publishChannelVariant(tenantId, actorId, postId, provider, founderLivePublishAuthorised)
        }
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        val post = ensurePostHasMultichannelVariants(cleanTenant, requireTenantPost(agg, cleanTenant, postId), agg.channels, agg.accounts, agg.assets)
        // This is captured once, so every updatedAt written by this call carries the same
        // timestamp. The retry time below reads the clock again instead.
        val nowIso = clock().toString()

        // ─── IDEMPOTENCY GUARD & CONCURRENCY SAFETY ───
        // ── Unknown publication-outcome guard ──
        // When a connector has already contacted the provider but failed to confirm
        // the outcome locally (e.g. process restart mid-flight), block automatic
        // retry. The operator must reconcile with the provider before proceeding.
        if (post.lastFailureCategory == SocialFailureCategory.PUBLICATION_UNCONFIRMED) {
            // This marker is persisted just before the connector is called, and a successful or
            // failed outcome overwrites it. It survives only when the call never reached the final
            // save, for example when the connector or the second transition check throws.
            throw IllegalStateException("Publication outcome is unknown. Reconcile with the provider before retrying post $postId.")
        }
        if (post.state == SocialPostState.PUBLISHED && post.publication?.status == "PUBLISHED") {
            // A post that is already published returns without calling the connector. Only the
            // skip is recorded in the audit trail.
            val audit = buildAuditEvent(cleanTenant, actorId, postId, "SOCIAL_PUBLISH_IDEMPOTENT_SKIP", "ALREADY_PUBLISHED", "idempotencyKey=${post.idempotencyKey}, externalUrn=${post.publication?.externalPostUrn}")
            val next = agg.copy(auditTrail = listOf(audit) + agg.auditTrail)
            saveAggregate(cleanTenant, next)
            return toPlatformState(next)
        }

        // Check for duplicate idempotency key across other posts in the aggregate
        val duplicateKeyPublished = agg.posts.find { it.postId != postId && it.idempotencyKey == post.idempotencyKey && it.state == SocialPostState.PUBLISHED && it.publication?.status == "PUBLISHED" }
        // A key is treated as consumed once any other post published with it. Failed or
        // unpublished holders of the same key do not block this post.
        if (duplicateKeyPublished != null) {
            throw IllegalStateException("Idempotency guard prevented duplicate publication: idempotencyKey=${post.idempotencyKey} was already published by post ${duplicateKeyPublished.postId}.")
        }

        // A post still holding a claim lock in PUBLISHING is being published concurrently
        if (post.state == SocialPostState.PUBLISHING && post.schedule?.claimLockId != null) {
            // A post in PUBLISHING without a claim lock is not rejected here. The state machine
            // decides whether it may move to PUBLISHING.
            throw IllegalStateException("Post $postId is currently locked in PUBLISHING state (claimLockId=${post.schedule?.claimLockId}); concurrent duplicate publication rejected.")
        }

        val assetsValid = qualityGate.validateAssets(post.format, post.assetIds, agg.assets).first
        val isApproved = post.approval?.status == "APPROVED"

        // Validate the transition to PUBLISHING
        SocialPostStateMachine.validateTransition(
            current = post.state,
            target = SocialPostState.PUBLISHING,
            qualityResult = post.qualityEvaluation,
            assetsValid = assetsValid,
            requiredPublishMode = agg.founderControls.publishMode,
            approvalGranted = isApproved,
            globalLiveAuthorised = agg.founderControls.liveAutonomousSocialPublishingEnabled
        )

        // Control guardrails for LinkedIn Channel
        val liCtrl = agg.founderControls.perChannelControls[SocialProviderType.LINKEDIN]
        // A per-channel entry can only disable the channel. A missing entry leaves the decision to
        // the global flags.
        if (!agg.founderControls.channelEnabled || (liCtrl != null && !liCtrl.enabled) || agg.founderControls.globalPause) {
            throw IllegalStateException("Cannot publish post $postId: LinkedIn channel is currently disabled or paused in Founder Controls.")
        }

        // ── FREQUENCY GUARD ──
        val freqIssues = checkFrequencyPolicy(agg, postId, clock(), SocialProviderType.LINKEDIN)
        // Every rejection up to this point happens before anything is saved, so stored state is
        // unchanged when it throws.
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
        // This save must happen before the connector call. Without it, a crash mid-request would
        // leave the post retryable, and a rerun could publish it twice.
        saveAggregate(cleanTenant, agg.copy(posts = publishingPosts))

        // Attempt connector publication
        val outcome = connector.publishPost(cleanTenant, post, agg.providerConfig, agg.assets, post.idempotencyKey, founderLivePublishAuthorised)

        // Both branches build on the pre-call post, not on the persisted PUBLISHING copy. The
        // unconfirmed marker is therefore replaced by the outcome fields here.
        val updatedPost: SocialPost
        if (outcome.success) {
            // The provider has already accepted the post at this point. If this check throws, the
            // post stays stored as PUBLISHING with the unconfirmed marker.
            SocialPostStateMachine.validateTransition(
                current = SocialPostState.PUBLISHING,
                target = SocialPostState.PUBLISHED,
                qualityResult = post.qualityEvaluation,
                assetsValid = assetsValid,
                requiredPublishMode = agg.founderControls.publishMode,
                approvalGranted = isApproved,
                globalLiveAuthorised = agg.founderControls.liveAutonomousSocialPublishingEnabled
            )

            // Gives "spub-" plus the first 10 characters of a random UUID, which is 15 characters
            // in all.
            val publicationId = "spub-" + UUID.randomUUID().toString().take(10)
            // The provider's timestamp wins. Local time is used only when the outcome gives none.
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
                publishedPayloadJson = outcome.requestPayloadJson,
                providerResponseStatus = outcome.httpStatus,
                publishedAt = publishedAt,
                analyticsCapabilityState = agg.providerConfig.analyticsCapabilityState,
                status = "PUBLISHED",
            )

            val updatedVariants = post.variants.map { v ->
                if (v.provider != SocialProviderType.LINKEDIN) v else {
                    val variantPublishedAt = outcome.publishedAt ?: nowIso
                    v.copy(
                        state = SocialPostState.PUBLISHED,
                        schedule = v.schedule?.copy(claimLockId = null, lockExpiresAt = null, status = "COMPLETED"),
                        publication = pub,
                        externalPostUrn = outcome.externalPostUrn,
                        publishedAt = variantPublishedAt,
                        lastFailureCategory = null,
                        lastFailureMessage = null,
                        analyticsCapabilityState = agg.providerConfig.analyticsCapabilityState,
                        updatedAt = nowIso,
                    )
                }
            }

            val updatedChannelStates = post.channelStates.toMutableMap().apply {
                // Positional arguments: the two nulls are the failure category and message. The
                // attempt count is carried over unchanged on success.
                put(SocialProviderType.LINKEDIN, SocialChannelPublicationState(SocialProviderType.LINKEDIN, post.channelId, outcome.externalPostUrn, outcome.externalPermalink, SocialPostState.PUBLISHED, post.schedule?.scheduledAt, publishedAt, null, null, post.schedule?.attemptCount ?: 0, agg.providerConfig.analyticsCapabilityState, post.idempotencyKey))
            }

            updatedPost = post.copy(
                state = SocialPostState.PUBLISHED,
                schedule = post.schedule?.copy(claimLockId = null, lockExpiresAt = null, status = "COMPLETED"),
                publication = pub,
                variants = updatedVariants,
                channelStates = updatedChannelStates,
                lastFailureCategory = null,
                lastFailureMessage = null,
                updatedAt = nowIso,
            )
        } else {
            val attempts = (post.schedule?.attemptCount ?: 0) + 1
            // Without a schedule there are 3 attempts by default, and the count restarts from 0 +
            // 1.
            val maxAttempts = post.schedule?.maxAttempts ?: 3
            // Only these three categories are retried. Any other category, or a null one, goes
            // straight to a terminal failure.
            val isNetwork = outcome.failureCategory == SocialFailureCategory.NETWORK_FAILED || 
                            outcome.failureCategory == SocialFailureCategory.RATE_LIMITED || 
                            outcome.failureCategory == SocialFailureCategory.PROVIDER_ERROR
            
            // With the default maximum of 3, the third retryable failure is recorded as
            // RETRY_EXHAUSTED instead of its own category.
            val finalFailureCategory = if (isNetwork && attempts >= maxAttempts) {
                SocialFailureCategory.RETRY_EXHAUSTED
            } else {
                // A missing category is stored as PROVIDER_ERROR. It was already judged
                // non-retryable above, so it gets no retry time.
                outcome.failureCategory ?: SocialFailureCategory.PROVIDER_ERROR
            }

            val nextRetryIso = if (isNetwork && attempts < maxAttempts) {
                // The delay grows linearly with the attempt count: attempt 1 waits 15 minutes and
                // attempt 2 waits 30 minutes. Attempt 3 with the default maximum gets no retry.
                clock().plus(15L * attempts, ChronoUnit.MINUTES).toString()
            } else null

            // Only the LinkedIn variant is marked FAILED. Variants for other providers keep their
            // state.
            val updatedVariants = post.variants.map { v ->
                if (v.provider != SocialProviderType.LINKEDIN) v else {
                    v.copy(
                        state = SocialPostState.FAILED,
                        schedule = v.schedule?.copy(
                            claimLockId = null,
                            lockExpiresAt = null,
                            attemptCount = attempts,
                            nextRetryAt = nextRetryIso,
                            lastFailureCategory = finalFailureCategory,
                            lastFailureMessage = outcome.failureMessage,
                            status = if (nextRetryIso != null) "FAILED_RETRYABLE" else "FAILED_TERMINAL"
                        ),
                        lastFailureCategory = finalFailureCategory,
                        lastFailureMessage = outcome.failureMessage,
                        attemptCount = attempts,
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
                        state = SocialPostState.FAILED,
                        scheduledAt = post.schedule?.scheduledAt,
                        publishedAt = null,
                        lastFailureCategory = finalFailureCategory,
                        lastFailureMessage = outcome.failureMessage,
                        attemptCount = attempts,
                        analyticsCapabilityState = agg.providerConfig.analyticsCapabilityState,
                        idempotencyKey = post.idempotencyKey,
                    )
                )
            }

            updatedPost = post.copy(
                state = SocialPostState.FAILED,
                schedule = post.schedule?.copy(
                    claimLockId = null,
                    lockExpiresAt = null,
                    attemptCount = attempts,
                    nextRetryAt = nextRetryIso,
                    lastFailureCategory = finalFailureCategory,
                    lastFailureMessage = outcome.failureMessage,
                    status = if (nextRetryIso != null) "FAILED_RETRYABLE" else "FAILED_TERMINAL"
                ),
                variants = updatedVariants,
                channelStates = updatedChannelStates,
                lastFailureCategory = finalFailureCategory,
                lastFailureMessage = outcome.failureMessage,
                updatedAt = nowIso,
            )
        }

        val s3 = if (outcome.success) "SOCIAL_POST_PUBLISHED_LIVE" else "SOCIAL_POST_PUBLISH_FAILED"
        // On failure this records the category after exhaustion is applied, such as
        // RETRY_EXHAUSTED, not the raw outcome category.
        val s4 = if (outcome.success) "PUBLISHED (${outcome.externalPostUrn})" else updatedPost.lastFailureCategory.toString()
        val audit = buildAuditEvent(cleanTenant, actorId, postId, s3, s4, outcome.failureMessage ?: "Published to ${agg.providerConfig.organizationUrn}")
        // Built from the aggregate as loaded at the start of the call, which fully replaces the
        // intermediate PUBLISHING snapshot saved earlier.
        val posts = agg.posts.map { if (it.postId == postId) updatedPost else it }
        val next = agg.copy(posts = posts, auditTrail = listOf(audit) + agg.auditTrail, updatedAt = nowIso)
        saveAggregate(cleanTenant, next)
        return toPlatformState(next)
    }
}
