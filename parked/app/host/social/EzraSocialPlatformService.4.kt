package app.host.social

import java.time.Instant
import java.util.UUID

class EzraSocialPlatformService(
    private val store: SocialPlatformStore,
    private val clock: () -> Instant = { Instant.now() },
    private val qualityGate: SocialQualityGate = EzraSocialQualityGate(),
    private val connector: SocialPublishingConnector = EzraMockLinkedInConnector(clock = clock),
    private val facebookConnector: MetaSocialPublishingConnector = EzraMockMetaPublishingConnector(clock = clock),
    private val instagramConnector: MetaSocialPublishingConnector = EzraMockMetaPublishingConnector(clock = clock),
) {

    fun registerBrandAsset(tenantId: String, actorId: String, request: SocialRegisterAssetRequest): EzraSocialPlatformState {
        val cleanTenant = requireValidTenant(tenantId)
        // Only the title is required. altText goes through sanitizeCopy as given, and the
        // dimensions, mime type and checksum are stored as given.
        require(request.title.isNotBlank()) { "Asset title is required" }
        val agg = getOrSeedAggregate(cleanTenant)
        val now = clock().toString()
        // A blank or whitespace-only assetId counts as absent. The generated id keeps only 10
        // characters of the UUID, for example "sasset-" plus 10 characters, 17 in total.
        val assetId = request.assetId?.trim()?.takeIf { it.isNotEmpty() } ?: ("sasset-${UUID.randomUUID().toString().take(10)}")
        
        val newAsset = SocialAsset(
            assetId = assetId,
            tenantId = cleanTenant,
            assetType = request.assetType,
            title = sanitizeCopy(request.title),
            source = request.source,
            approvalStatus = request.approvalStatus,
            rightsVerified = request.rightsVerified,
            altText = sanitizeCopy(request.altText),
            widthPx = request.widthPx,
            heightPx = request.heightPx,
            mimeType = request.mimeType,
            checksumSha256 = request.checksumSha256,
            storageRef = request.storageRef,
            createdAtIso = now
        )
        
        val auditEvent = buildAuditEvent(
            tenantId = cleanTenant,
            actorId = actorId,
            entityId = assetId,
            action = "SOCIAL_BRAND_ASSET_REGISTERED",
            result = newAsset.approvalStatus,
            details = "${newAsset.title} (${newAsset.widthPx}x${newAsset.heightPx})"
        )
        
        // Registering an existing assetId replaces the old entry and moves it to the front, so the
        // newest asset is always first and ids stay unique.
        val updated = agg.copy(
            assets = listOf(newAsset) + agg.assets.filter { it.assetId != assetId },
            auditTrail = listOf(auditEvent) + agg.auditTrail,
            updatedAtIso = now
        )
        saveAggregate(cleanTenant, updated)
        return toPlatformState(updated)
    }

    fun createSocialPost(tenantId: String, actorId: String, request: SocialCreateOrUpdatePostRequest): EzraSocialPlatformState {
        val cleanTenant = requireValidTenant(tenantId)
        require(request.title.isNotBlank() && request.body.isNotBlank()) { "Post title and body are required" }
        val agg = getOrSeedAggregate(cleanTenant)
        val now = clock().toString()
        // A post id is generated every time; callers cannot choose one, unlike assetId in
        // registerBrandAsset.
        val postId = "spost-${UUID.randomUUID().toString().take(10)}"
        
        // 1. Evaluate copy claims and quality rules
        val evaluation = qualityGate.evaluatePost(
            title = request.title,
            hook = request.hook,
            body = request.body,
            targetUrl = request.targetUrl,
            claims = request.claims,
            evidenceRefs = request.evidenceRefs
        )
        
        // 2. Validate asset governance constraints
        val (assetsValid, assetErrors) = qualityGate.validateAssets(
            format = request.format,
            assetIds = request.assetIds,
            assetLibrary = agg.assets
        )
        
        // An asset failure overrides a passing copy evaluation. Asset errors follow the copy
        // reasons, so the copy findings keep their order in blockingReasons.
        val finalEvaluation = if (!assetsValid) {
            evaluation.copy(
                qualityResult = "FAIL",
                readyToSchedule = false,
                blockingReasons = evaluation.blockingReasons + assetErrors
            )
        } else {
            evaluation
        }
        
        // 3. Create initial version
        val initialVersion = SocialPostVersion(
            versionNumber = 1,
            title = request.title.trim(),
            hook = request.hook.trim(),
            body = request.body.trim(),
            callToAction = request.callToAction.trim(),
            targetUrl = request.targetUrl.trim(),
            hashtags = request.hashtags,
            format = request.format,
            assetIds = request.assetIds,
            claims = finalEvaluation.claims,
            evidenceRefs = finalEvaluation.evidenceRefs,
            evaluation = finalEvaluation,
            editedBy = actorId,
            editedAtIso = now
        )
        
        // Every create starts in DRAFT, whatever the quality result; a failed evaluation is
        // recorded on the post rather than rejected here.
        val currentState = SocialPostState.DRAFT
        // The key covers tenant, post, version 1 and the untrimmed title and body. Whitespace-only
        // differences in the request therefore give different keys even though the stored copy is
        // trimmed.
        val idempotencyKey = computeIdempotencyKey(cleanTenant, postId, 1, request.title, request.body)
        
        // The account and channel are always the first in the aggregate, and so are the campaign
        // and plan when the request leaves them null. These calls throw if the seeded aggregate
        // has an empty list.
        val rawPost = SocialPost(
            postId = postId,
            tenantId = cleanTenant,
            accountId = agg.accounts.first().accountId,
            campaignId = request.campaignId ?: agg.campaigns.first().campaignId,
            planId = request.planId ?: agg.contentPlans.first().planId,
            contentTheme = request.contentTheme,
            channelId = agg.channels.first().channelId,
            contentPlanId = "MASTER_SOCIAL_POST",
            targetChannels = request.targetChannels.ifEmpty { listOf(SocialProviderType.LINKEDIN, SocialProviderType.FACEBOOK, SocialProviderType.INSTAGRAM) },
            title = request.title.trim(),
            hook = request.hook.trim(),
            body = request.body.trim(),
            callToAction = request.callToAction.trim(),
            targetUrl = request.targetUrl.trim(),
            hashtags = request.hashtags,
            format = request.format,
            assetIds = request.assetIds,
            claims = finalEvaluation.claims,
            evidenceRefs = finalEvaluation.evidenceRefs,
            unverifiedClaims = finalEvaluation.unverifiedClaims,
            linkedinQualityResult = finalEvaluation.qualityResult,
            evaluation = finalEvaluation,
            state = currentState,
            versions = listOf(initialVersion),
            currentVersion = 1,
            idempotencyKey = idempotencyKey,
            utmSource = request.utmSource,
            utmMedium = request.utmMedium,
            utmCampaign = request.utmCampaign,
            utmContent = request.utmContent,
            createdBy = actorId,
            createdAtIso = now,
            updatedAtIso = now
        )

        // Variants are derived from the channels, accounts and assets in the aggregate.
        // updateSocialPost clears variants before calling this, so both paths build them fresh
        // from the current copy.
        val newPost = ensurePostHasMultichannelVariants(
            tenantId = cleanTenant,
            post = rawPost,
            channels = agg.channels,
            accounts = agg.accounts,
            assets = agg.assets,
        )
        
        // A stored Meta config wins. Otherwise the Facebook connector's status for this tenant
        // stands in, and it is shared by both the Facebook and Instagram lookups below.
        val metaConfig = agg.metaProviderConfig ?: facebookConnector.metaConnectionStatus(cleanTenant, null)
        // No provider post id exists yet, so null is passed. The snapshots taken here are only the
        // baseline engagement stored with the new post.
        val liStatus = connector.retrieveEngagementAndMetrics(cleanTenant, postId, null, agg.providerConfig)
        val fbStatus = facebookConnector.retrieveChannelEngagementAndMetrics(cleanTenant, SocialProviderType.FACEBOOK, postId, null, metaConfig)
        val igStatus = instagramConnector.retrieveChannelEngagementAndMetrics(cleanTenant, SocialProviderType.INSTAGRAM, postId, null, metaConfig)
        // The LinkedIn snapshot appears three times: as linkedinSnapshot, as a map entry and as
        // the first list element. Readers of any of the three views see the same baseline.
        val initialEngagement = SocialEngagement(
            postId = postId,
            tenantId = cleanTenant,
            linkedinSnapshot = liStatus.snapshot,
            channelSnapshots = mapOf(
                SocialProviderType.LINKEDIN to liStatus.snapshot,
                SocialProviderType.FACEBOOK to fbStatus.snapshot,
                SocialProviderType.INSTAGRAM to igStatus.snapshot,
            ),
            snapshots = listOf(liStatus.snapshot, fbStatus.snapshot, igStatus.snapshot)
        )
        
        val auditEvent = buildAuditEvent(
            tenantId = cleanTenant,
            actorId = actorId,
            entityId = postId,
            action = "SOCIAL_POST_CREATED",
            result = "${currentState.name} (quality=${finalEvaluation.qualityResult}, variants=${newPost.variants.size})",
            details = newPost.title
        )
        
        // Posts, engagements and audit events are prepended, so index 0 is always the most recent.
        val updated = agg.copy(
            posts = listOf(newPost) + agg.posts,
            engagements = listOf(initialEngagement) + agg.engagements,
            auditTrail = listOf(auditEvent) + agg.auditTrail,
            updatedAtIso = now
        )
        // The whole aggregate is written in one save. The post, its engagement baseline and the
        // audit event appear together or not at all, as far as saveAggregate allows.
        saveAggregate(cleanTenant, updated)
        return toPlatformState(updated)
    }

    fun updateSocialPost(tenantId: String, actorId: String, postId: String, request: SocialCreateOrUpdatePostRequest): EzraSocialPlatformState {
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        val existingPost = requireTenantPost(agg, cleanTenant, postId)
        
        // Only PUBLISHED is rejected here. Every other state goes on to the transition check,
        // which may still refuse the move back to DRAFT.
        if (existingPost.state == SocialPostState.PUBLISHED) {
            throw IllegalStateException("Published post $postId is immutable; duplicate the post to create a new draft.")
        }

        val now = clock().toString()
        
        // Evaluate copy claims and quality rules
        val evaluation = qualityGate.evaluatePost(
            title = request.title,
            hook = request.hook,
            body = request.body,
            targetUrl = request.targetUrl,
            claims = request.claims,
            evidenceRefs = request.evidenceRefs
        )
        
        // Validate asset governance constraints
        val (assetsValid, assetErrors) = qualityGate.validateAssets(
            format = request.format,
            assetIds = request.assetIds,
            assetLibrary = agg.assets
        )
        
        // Asset failures force FAIL and readyToSchedule = false even when the copy passed. Asset
        // errors are appended after the copy's own blocking reasons.
        val finalEvaluation = if (!assetsValid) {
            evaluation.copy(
                qualityResult = "FAIL",
                readyToSchedule = false,
                blockingReasons = evaluation.blockingReasons + assetErrors
            )
        } else {
            evaluation
        }
        
        // Create the next version snapshot
        val nextVersionNum = existingPost.currentVersion + 1
        val nextVersion = SocialPostVersion(
            versionNumber = nextVersionNum,
            title = request.title.trim(),
            hook = request.hook.trim(),
            body = request.body.trim(),
            callToAction = request.callToAction.trim(),
            targetUrl = request.targetUrl.trim(),
            hashtags = request.hashtags,
            format = request.format,
            assetIds = request.assetIds,
            claims = finalEvaluation.claims,
            evidenceRefs = finalEvaluation.evidenceRefs,
            evaluation = finalEvaluation,
            editedBy = actorId,
            editedAtIso = now
        )
        
        // Validate the transition back to draft
        SocialPostStateMachine.validateTransition(
            existingPost.state,
            SocialPostState.DRAFT,
            finalEvaluation,
            assetsValid,
            agg.founderControls.publishMode,
            isDryRun = false,
            liveAutonomousEnabled = agg.founderControls.liveAutonomousSocialPublishingEnabled,
        )
        
        // An edit always resets the post to DRAFT and drops approval, schedule, variants and
        // channel publications, so an approved or scheduled post must be approved and scheduled
        // again. Empty targetChannels keep the previous channels, and null campaign or plan ids
        // keep the previous ids.
        val baseUpdatedPost = existingPost.copy(
            title = request.title.trim(),
            hook = request.hook.trim(),
            body = request.body.trim(),
            callToAction = request.callToAction.trim(),
            targetUrl = request.targetUrl.trim(),
            hashtags = request.hashtags,
            format = request.format,
            assetIds = request.assetIds,
            claims = finalEvaluation.claims,
            evidenceRefs = finalEvaluation.evidenceRefs,
            unverifiedClaims = finalEvaluation.unverifiedClaims,
            linkedinQualityResult = finalEvaluation.qualityResult,
            evaluation = finalEvaluation,
            currentVersion = nextVersionNum,
            versions = existingPost.versions + nextVersion,
            state = SocialPostState.DRAFT,
            approval = null,
            schedule = null,
            variants = emptyList(),
            channelPublications = emptyMap(),
            idempotencyKey = computeIdempotencyKey(cleanTenant, postId, nextVersionNum, request.title, request.body),
            utmSource = request.utmSource,
            utmMedium = request.utmMedium,
            utmCampaign = request.utmCampaign,
            utmContent = request.utmContent,
            updatedAtIso = now,
            targetChannels = request.targetChannels.ifEmpty { existingPost.targetChannels },
            contentTheme = request.contentTheme,
            campaignId = request.campaignId ?: existingPost.campaignId,
            planId = request.planId ?: existingPost.planId,
        )
        val updatedPost = ensurePostHasMultichannelVariants(
            tenantId = cleanTenant,
            post = baseUpdatedPost,
            channels = agg.channels,
            accounts = agg.accounts,
            assets = agg.assets,
        )
        
        val auditEvent = buildAuditEvent(
            tenantId = cleanTenant,
            actorId = actorId,
            entityId = postId,
            action = "SOCIAL_POST_EDITED",
            result = "v$nextVersionNum (${finalEvaluation.qualityResult})",
            details = updatedPost.title
        )
        
        // The post is replaced in place, so its position in the list does not change on edit; only
        // the audit event is prepended.
        val updated = agg.copy(
            posts = agg.posts.map { if (it.postId == postId) updatedPost else it },
            auditTrail = listOf(auditEvent) + agg.auditTrail,
            updatedAtIso = now
        )
        saveAggregate(cleanTenant, updated)
        return toPlatformState(updated)
    }

}
