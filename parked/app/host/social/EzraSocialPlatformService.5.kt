package app.host.social

import java.time.Instant

class EzraSocialPlatformService(
    private val clock: () -> Instant = { Instant.now() },
    private val qualityGate: SocialQualityGate = SocialQualityGate(),
) {

    /**
     * Updates the channel variant of a post for one provider and re-evaluates its quality.
     */
    fun upsertChannelVariant(
        tenantId: String,
        actorId: String,
        postId: String,
        request: SocialUpsertChannelVariantRequest
    ): EzraSocialPlatformState {
        // Follows the same order as the other operations: validate the tenant, load or seed its
        // aggregate, then resolve the post within that tenant.
        val cleanTenant = requireValidTenant(tenantId)
        val aggregate = getOrSeedAggregate(cleanTenant)
        // Makes sure the post has per-channel variants before any lookup, so the provider search
        // below runs on a filled-in variant list.
        val post = ensurePostHasMultichannelVariants(
            tenantId = cleanTenant,
            post = requireTenantPost(aggregate, cleanTenant, postId),
            channels = aggregate.channels,
            accounts = aggregate.accounts,
            assets = aggregate.assets
        )

        val targetVariant = post.variants.find { it.provider == request.provider } ?: throw IllegalArgumentException("Variant for provider ${request.provider} not found on post $postId")

        // Protect active published channels from edits
        if (targetVariant.state == SocialPostState.PUBLISHED) {
            throw IllegalStateException("Cannot modify ${request.provider} variant on post $postId because that channel is already PUBLISHED.")
        }

        val now = clock().toString()

        // A null field in the request keeps the variant's current value. Text fields are trimmed
        // only when they are supplied, so a blank string replaces the old value with an empty one.
        val nextFormat = request.format ?: targetVariant.format
        val nextTitle = request.title?.trim() ?: targetVariant.title
        val nextHook = request.hook?.trim() ?: targetVariant.hook
        val nextBody = request.body?.trim() ?: targetVariant.body
        val nextCallToAction = request.callToAction?.trim() ?: targetVariant.callToAction
        val nextTargetUrl = request.targetUrl?.trim() ?: targetVariant.targetUrl
        val nextHashtags = request.hashtags ?: targetVariant.hashtags
        val nextAssetIds = request.assetIds ?: targetVariant.assetIds
        val nextClaims = request.claims ?: targetVariant.claims
        val nextEvidenceRefs = request.evidenceRefs ?: targetVariant.evidenceRefs

        // Evaluate the quality of this channel variant
        val qualityEvaluation = qualityGate.evaluateChannelVariant(
            provider = request.provider,
            format = nextFormat,
            title = nextTitle,
            hook = nextHook,
            body = nextBody,
            targetUrl = nextTargetUrl,
            postClaims = post.claims,
            postEvidenceRefs = post.evidenceRefs,
            claims = nextClaims,
            evidenceRefs = nextEvidenceRefs,
            assetIds = nextAssetIds,
            assets = aggregate.assets
        )

        // Compared after trimming each entry but in order, so a reordered list of the same claims
        // counts as inconsistent; this check runs separately from the quality gate and can
        // withhold a variant the gate passed.
        val claimsConsistent = nextClaims.map(String::trim) == post.claims.map(String::trim) &&
            nextEvidenceRefs.map(String::trim) == post.evidenceRefs.map(String::trim)

        val assetProbe = qualityGate.validateAssets(nextFormat, nextAssetIds, aggregate.assets)
        val assetCheckPassed = assetProbe.first

        // All three checks must pass. Any single failure leaves the variant WITHHELD instead of
        // ready for approval.
        val nextVariantState = if (qualityEvaluation.passed && claimsConsistent && assetCheckPassed) {
            SocialPostState.READY_FOR_APPROVAL
        } else {
            SocialPostState.WITHHELD
        }

        // The key is derived from post.currentVersion and the new title and body, so an edit to
        // either text gives the channel a new key. Edits that touch only other fields keep the key
        // they had before.
        val nextChannelIdempotencyKey = computeChannelIdempotencyKey(
            tenantId = cleanTenant,
            postId = postId,
            provider = request.provider,
            version = post.currentVersion,
            title = nextTitle,
            body = nextBody
        )

        // Any earlier approval and schedule are dropped, so an edited variant has to be approved
        // and scheduled again.
        val updatedVariant = targetVariant.copy(
            format = nextFormat,
            title = nextTitle,
            hook = nextHook,
            body = nextBody,
            callToAction = nextCallToAction,
            targetUrl = nextTargetUrl,
            hashtags = nextHashtags,
            assetIds = nextAssetIds,
            claims = nextClaims,
            evidenceRefs = nextEvidenceRefs,
            claimsConsistent = claimsConsistent,
            brandChecksPassed = qualityEvaluation.brandChecks.all { it.passed } && qualityEvaluation.maturityViolations.isEmpty(),
            assetChecksPassed = assetCheckPassed,
            qualityResult = qualityEvaluation.qualityResult,
            qualityEvaluation = qualityEvaluation,
            state = nextVariantState,
            approval = null,
            schedule = null,
            failureCategory = if (!claimsConsistent || !qualityEvaluation.passed) SocialFailureCategory.QUALITY_FAILED else if (!assetCheckPassed) SocialFailureCategory.ASSET_FAILED else null,
            failureReason = qualityEvaluation.blockingReasons.joinToString("; ").ifEmpty { null },
            channelIdempotencyKey = nextChannelIdempotencyKey,
            updatedAt = now
        )

        // Every variant whose provider matches is replaced. The lookup above took only the first
        // match, so duplicate providers would all receive the same content.
        val nextVariants = post.variants.map { if (it.provider == request.provider) updatedVariant else it }

        val updatedChannelStates = post.channelStates.toMutableMap().apply {
            val oldState = this[request.provider]
            // Publication identifiers, publish time, retry count and metrics state carry over from
            // the previous channel state. attemptedAt is cleared because the edited content has
            // not been attempted yet.
            this[request.provider] = SocialChannelPublicationState(
                provider = request.provider,
                channelId = updatedVariant.channelId,
                externalPublicationId = oldState?.externalPublicationId,
                externalPermalink = oldState?.externalPermalink,
                state = nextVariantState,
                attemptedAt = null,
                publishedAt = oldState?.publishedAt,
                failureCategory = updatedVariant.failureCategory,
                failureReason = updatedVariant.failureReason,
                retryCount = oldState?.retryCount ?: 0,
                metricsState = oldState?.metricsState ?: SocialMetricCapabilityState.NOT_AUTHORISED,
                channelIdempotencyKey = nextChannelIdempotencyKey
            )
        }

        val updatedPost = post.copy(
            variants = nextVariants,
            channelStates = updatedChannelStates,
            updatedAt = now
        )

        val audit = buildAuditEvent(
            tenantId = cleanTenant,
            actorId = actorId,
            entityId = "$postId:${request.provider.name}",
            action = "SOCIAL_CHANNEL_VARIANT_UPSERTED",
            result = "${nextVariantState.name} (quality=${qualityEvaluation.qualityResult}, claimsMatch=$claimsConsistent)",
            details = updatedVariant.blockingSummary()
        )

        // The new audit event is put at the head of the trail, so the trail reads newest first.
        val nextAggregate = aggregate.copy(
            posts = aggregate.posts.map { if (it.postId == postId) updatedPost else it },
            auditTrail = listOf(audit) + aggregate.auditTrail,
            updatedAt = now
        )
        saveAggregate(cleanTenant, nextAggregate)
        return toPlatformState(nextAggregate)
    }

    /**
     * Creates a new post copied from an existing one, with " (Copy)" appended to the title.
     */
    fun duplicateSocialPost(tenantId: String, actorId: String, postId: String): EzraSocialPlatformState {
        val cleanTenant = requireValidTenant(tenantId)
        val aggregate = getOrSeedAggregate(cleanTenant)
        val sourcePost = requireTenantPost(aggregate, cleanTenant, postId)

        // The copy goes through the normal creation path, so it gets a new identity and fresh
        // evaluation and does not inherit channel states. The tenant has already been validated,
        // and the source post must belong to it.
        return createSocialPost(
            tenantId = cleanTenant,
            actorId = actorId,
            request = SocialCreateOrUpdatePostRequest(
                campaignId = sourcePost.campaignId,
                planId = sourcePost.planId,
                contentTheme = sourcePost.contentTheme,
                format = sourcePost.format,
                title = "${sourcePost.title} (Copy)",
                hook = sourcePost.hook,
                body = sourcePost.body,
                callToAction = sourcePost.callToAction,
                targetUrl = sourcePost.targetUrl,
                hashtags = sourcePost.hashtags,
                assetIds = sourcePost.assetIds,
                claims = sourcePost.claims,
                evidenceRefs = sourcePost.evidenceRefs,
                utmSource = sourcePost.utmSource,
                utmMedium = sourcePost.utmMedium,
                utmCampaign = sourcePost.utmCampaign,
                utmContent = sourcePost.utmContent
            )
        )
    }

}
