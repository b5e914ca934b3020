package app.host.social

import java.time.Instant

class EzraSocialPlatformService(
    private val store: EzraPersistentStore,
    private val audit: SocialAuditService? = null,
    private val analytics: EzraSocialAnalyticsService = EzraSocialAnalyticsService(),
    private val mediaStorage: SocialMediaStorageService = LocalSocialMediaStorageService(),
    private val connector: SocialPublishingConnector = LinkedInPublishingConnector(),
    private val facebookConnector: MetaSocialPublishingConnector = MetaSocialPublishingConnector(),
    private val instagramConnector: MetaSocialPublishingConnector = MetaSocialPublishingConnector(),
    private val clock: () -> Instant = { Instant.now() }
) {
    private val profileService = EzraSocialProfileService()
    private val strategyService = EzraSocialContentStrategyService()
    private val connectedAccountsService = ConnectedProviderAccountsService(store, connector, facebookConnector, instagramConnector, clock)

    fun publishApprovedCommentReply(tenantId: String, actorId: String, commentId: String): EzraSocialPlatformState {
        val cleanTenantId = requireValidTenant(tenantId)
        val state = getOrSeedAggregate(cleanTenantId)
        // The tenant check on the comment as well as the aggregate keeps one tenant from
        // publishing a reply on a comment stored under another tenant.
        val comment = state.comments.firstOrNull { it.commentId == commentId && it.tenantId == cleanTenantId }
            ?: throw IllegalArgumentException("Comment $commentId not found for tenant $cleanTenantId")

        if (comment.approvalState != "APPROVED") {
            throw IllegalStateException("Cannot publish reply for comment $commentId: reply is not APPROVED (${comment.approvalState}).")
        }
        if (!comment.replyQualityEvaluation.passed) {
            throw IllegalStateException("Cannot publish reply for comment $commentId: quality evaluation failed.")
        }
        // A reply already marked live is returned unchanged, with no provider call, no audit entry
        // and no save, so repeated calls after a success cannot post the same reply twice.
        if (comment.liveReplyPublished) {
            return state.toPlatformState()
        }

        val now = clock().toString()
        val supported = when (comment.provider) {
            SocialProviderType.LINKEDIN -> state.providerConfig.commentWriteCapabilityState == SocialMetricCapabilityState.SUPPORTED
            SocialProviderType.FACEBOOK -> state.metaProviderConfig.facebookCommentCapability == SocialMetricCapabilityState.SUPPORTED
            SocialProviderType.INSTAGRAM -> state.metaProviderConfig.instagramCommentCapability == SocialMetricCapabilityState.SUPPORTED
            else -> false
        }
        val updated = if (!supported) {
            comment.copy(
                replyPublicationStatus = "GATED_EXTERNAL_PERMISSION",
                replyPublicationAttempted = false
            )
        } else {
            // Without a provider comment ID there is nothing to reply to, so the connector is not
            // called and the result is recorded as a validation failure.
            val replyOutcome = if (comment.externalCommentUrn.isNullOrBlank()) {
                LinkedInPublishOutcome(
                    success = false,
                    failureCategory = SocialFailureCategory.VALIDATION_FAILED,
                    failureMessage = "A real provider comment ID is required before publishing a reply.",
                    rawProviderPayloadRedacted = "{}"
                )
            } else {
                // LinkedIn can pass the capability check and still land in the else branch, so its
                // replies are always recorded as gated here.
                when (comment.provider) {
                    SocialProviderType.FACEBOOK -> facebookConnector.publishCommentReply(cleanTenantId, SocialProviderType.FACEBOOK, comment.externalCommentUrn, comment.recommendedReplyText, state.metaProviderConfig, liveEnabled = true)
                    SocialProviderType.INSTAGRAM -> instagramConnector.publishCommentReply(cleanTenantId, SocialProviderType.INSTAGRAM, comment.externalCommentUrn, comment.recommendedReplyText, state.metaProviderConfig, liveEnabled = true)
                    else -> LinkedInPublishOutcome(success = false, failureCategory = SocialFailureCategory.INSUFFICIENT_SCOPE, failureMessage = "Live comment reply gated by provider permission.", rawProviderPayloadRedacted = "{}")
                }
            }
            if (replyOutcome.success) {
                comment.copy(
                    replyPublicationAttempted = true,
                    liveReplyPublished = true,
                    replyPublicationStatus = "PUBLISHED",
                    externalCommentUrn = replyOutcome.externalPostUrn,
                    replyPublishedAt = replyOutcome.publishedAt ?: now
                )
            } else {
                // A failed call is stored with replyPublicationAttempted false and the same gated
                // status as an unsupported provider. The provider's message is kept, or the
                // comment's gate reason when there is none.
                comment.copy(
                    replyPublicationAttempted = false,
                    replyPublicationStatus = "GATED_EXTERNAL_PERMISSION",
                    replyPublicationFailure = replyOutcome.failureMessage ?: comment.liveReplyGateReason
                )
            }
        }

        // Every path that gets this far writes one audit entry, success or not. Its result is the
        // new publication status.
        val audit = buildAuditEvent(
            tenantId = cleanTenantId,
            actorId = actorId,
            entityId = commentId,
            action = "SOCIAL_COMMENT_REPLY_PUBLISH_ATTEMPT",
            result = updated.replyPublicationStatus,
            details = "provider=${comment.provider.name}, gate=${updated.liveReplyGateReason}"
        )
        // Comments are replaced by ID only, so the tenant check above is what ties the update to
        // this tenant.
        val nextComments = state.comments.map { if (it.commentId == commentId) updated else it }
        // Audit entries are prepended, so the trail stays newest-first.
        val nextState = state.copy(comments = nextComments, auditTrail = listOf(audit) + state.auditTrail, updatedAt = now)
        saveAggregate(cleanTenantId, nextState)
        return nextState.toPlatformState()
    }

    fun refreshProviderMetrics(
        tenantId: String,
        actorId: String,
        postId: String,
        provider: SocialProviderType
    ): EzraSocialPlatformState {
        val cleanTenantId = requireValidTenant(tenantId)
        val state = getOrSeedAggregate(cleanTenantId)
        val post = requireTenantPost(state, cleanTenantId, postId)
        // A channel variant's publication takes priority. The post-level publication is used only
        // when it belongs to the same provider.
        val publication = (post.variants.firstOrNull { it.provider == provider }?.publication ?: post.publication?.takeIf { it.provider == provider })
        // Metrics are fetched only for a live, published post that has a provider ID. Drafts and
        // simulated publications are rejected before any connector call.
        val hasLivePublication = publication?.mode == "LIVE" &&
                publication.status == "PUBLISHED" &&
                !publication.externalPostUrn.isNullOrBlank()
        if (!hasLivePublication) {
            throw IllegalArgumentException("Provider metrics require a confirmed live publication for the selected channel.")
        }
        val outcome = when (provider) {
            SocialProviderType.LINKEDIN -> connector.retrieveEngagementAndMetrics(cleanTenantId, postId, publication.externalPostUrn, state.providerConfig)
            SocialProviderType.FACEBOOK -> facebookConnector.retrieveChannelEngagementAndMetrics(cleanTenantId, SocialProviderType.FACEBOOK, postId, publication.externalPostUrn, state.metaProviderConfig)
            SocialProviderType.INSTAGRAM -> instagramConnector.retrieveChannelEngagementAndMetrics(cleanTenantId, SocialProviderType.INSTAGRAM, postId, publication.externalPostUrn, state.metaProviderConfig)
            else -> throw IllegalArgumentException("Provider metrics are unavailable for $provider.")
        }
        val snapshot = outcome.snapshot
        val existing = state.engagements.firstOrNull { it.postId == postId }
        // The map entry for this provider is replaced, and snapshots from other providers are
        // kept.
        val byProvider = (existing?.byProviderSnapshot ?: emptyMap()) + (provider to snapshot)
        // Only LinkedIn metrics replace an existing headline snapshot; other channels just add their own entry.
        val globalSnapshot = if (provider == SocialProviderType.LINKEDIN || existing == null) snapshot else existing.latestSnapshot
        val nextEngagement = SocialEngagement(
            postId = postId,
            tenantId = cleanTenantId,
            latestSnapshot = globalSnapshot,
            byProviderSnapshot = byProvider,
            replyCapabilityByProvider = byProvider,
            history = (listOf(snapshot) + (existing?.history ?: emptyList())).take(100)
        )
        // The audit result is the failure category name, or SUCCESS when the outcome has none.
        val audit = buildAuditEvent(cleanTenantId, actorId, "$postId:${provider.name}", "SOCIAL_PROVIDER_METRICS_RETRIEVED", outcome.failureCategory?.name ?: "SUCCESS", "provider=$provider, externalPostId=${publication.externalPostUrn}, source=${snapshot.source}, reason=${outcome.failureMessage.orEmpty()}")
        val nextState = state.copy(
            engagements = listOf(nextEngagement) + state.engagements.filterNot { it.postId == postId },
            auditTrail = listOf(audit) + state.auditTrail,
            updatedAt = clock().toString()
        )
        saveAggregate(cleanTenantId, nextState)
        // The aggregate is read back after saving, so the caller sees what the store holds rather
        // than the copy held in memory.
        return getOrSeedAggregate(cleanTenantId).toPlatformState()
    }

}
