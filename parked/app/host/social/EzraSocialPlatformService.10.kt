package app.host.social

import java.time.Instant
import java.util.UUID

class EzraSocialPlatformService(
    private val provider: SocialPlatformAggregateProvider,
    private val connector: SocialPublishingConnector,
    private val facebookConnector: MetaSocialPublishingConnector,
    private val instagramConnector: MetaSocialPublishingConnector,
    private val qualityGate: SocialQualityGate = SocialQualityGate(),
    private val clock: () -> Instant = { Instant.now() },
) {

    fun executePublishDryRun(
        tenantId: String,
        actorId: String,
        postId: String,
        provider: SocialProviderType,
    ): SocialPublishDryRunResult {
        val cleanTenant = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(cleanTenant)
        // Variants are ensured before the lookup below, so a provider with a configured channel
        // finds its variant.
        var post = ensurePostHasMultichannelVariants(
            tenantId = cleanTenant,
            post = requireTenantPost(agg, cleanTenant, postId),
            channels = agg.channels,
            accounts = agg.accounts,
            assets = agg.assets,
        )
        // One timestamp is shared by the result, the post, its variants and the aggregate, so they
        // all carry the same time.
        val nowIso = clock().toString()

        // Resolve content fields from multichannel variant if available for the given provider.
        val variant = post.variants.find { it.provider == provider }
        val effectiveFormat = variant?.format ?: post.format
        val effectiveTitle = variant?.title ?: post.title
        val effectiveHook = variant?.hook ?: post.hook
        val effectiveBody = variant?.body ?: post.body
        val effectiveTargetUrl = variant?.targetUrl ?: post.targetUrl
        // An empty variant list counts as unset, so takeIf makes it fall back to the master post's
        // list instead of replacing it with nothing.
        val effectiveAssetIds = variant?.assetIds?.takeIf { it.isNotEmpty() } ?: post.assetIds
        val effectiveClaims = variant?.claims?.takeIf { it.isNotEmpty() } ?: post.claims
        val effectiveEvidenceRefs = variant?.evidenceRefs?.takeIf { it.isNotEmpty() } ?: post.evidenceRefs
        // LinkedIn reuses the post-level key. Other channels take the variant's key, or derive one
        // from tenant, post, provider, version, title and body, so repeated dry runs of unchanged
        // content produce the same key.
        val effectiveIdempotencyKey = if (provider == SocialProviderType.LINKEDIN) {
            post.idempotencyKey
        } else {
            variant?.idempotencyKey ?: computeChannelIdempotencyKey(
                tenantId = cleanTenant,
                postId = postId,
                provider = provider,
                version = post.currentVersion,
                title = effectiveTitle,
                body = effectiveBody
            )
        }
        // The channel is taken from the variant first, then the first aggregate channel for this
        // provider, and finally the post's own channel.
        val effectiveChannelId = variant?.channelId ?: agg.channels.find { it.provider == provider }?.channelId ?: post.channelId

        // 1. Validate post content (character count limits differ per provider).
        val maxLen = when (provider) {
            SocialProviderType.LINKEDIN -> 3000
            SocialProviderType.FACEBOOK -> 63206
            SocialProviderType.INSTAGRAM -> 2200
            else -> 3000
        }
        // The limit is counted in Kotlin string length, which is UTF-16 units. With Instagram, a
        // 2200-char body passes and 2201 fails.
        val contentValid = effectiveTitle.isNotBlank() && effectiveBody.isNotBlank() && effectiveBody.length <= maxLen

        // 2. Content Quality Gate Scoring.
        val qualityEvaluation = if (variant != null) {
            qualityGate.evaluateChannelVariant(
                provider = provider,
                format = effectiveFormat,
                title = effectiveTitle,
                hook = effectiveHook,
                body = effectiveBody,
                targetUrl = effectiveTargetUrl,
                masterClaims = post.claims,
                masterEvidence = post.evidenceRefs,
                variantClaims = effectiveClaims,
                variantEvidence = effectiveEvidenceRefs,
                variantAssetIds = effectiveAssetIds,
                availableAssets = agg.assets,
            )
        } else {
            qualityGate.evaluatePost(
                title = effectiveTitle,
                hook = effectiveHook,
                body = effectiveBody,
                targetUrl = effectiveTargetUrl,
                claims = effectiveClaims,
                evidenceRefs = effectiveEvidenceRefs,
            )
        }

        // 3. Media Asset Validation.
        val (baseAssetsValid, baseAssetIssues) = qualityGate.validateAssets(effectiveFormat, effectiveAssetIds, agg.assets)
        val formatIssues = when (provider) {
            // Both Meta channels are validated through facebookConnector, and the provider
            // argument selects the rules.
            SocialProviderType.FACEBOOK, SocialProviderType.INSTAGRAM -> facebookConnector.validateChannelRequirements(
                provider = provider,
                post = post,
                variant = variant,
                assets = agg.assets
            )
            else -> emptyList()
        }
        val formatValid = formatIssues.isEmpty()
        // distinct() keeps one copy of an issue when the base asset check and the Meta channel
        // check report the same text.
        val assetIssues = (baseAssetIssues + formatIssues).distinct()
        val assetsValid = baseAssetsValid && formatValid

        // 4. Authority Mode & Policy Enforcement.
        val channelControl = agg.founderControls.perChannelControls[provider]
        val authorityMode = channelControl?.publishMode ?: agg.founderControls.publishMode
        val variantApprovalStatus = variant?.approval?.status
        // There are three ways to count as approved: the variant itself is approved; LinkedIn is
        // covered by the post's own approval; or the post is approved with scope ALL_CHANNELS. An
        // approved post without that scope does not cover Facebook or Instagram.
        val isVariantApproved = variantApprovalStatus == "APPROVED" || (provider == SocialProviderType.LINKEDIN && post.approval?.status == "APPROVED") || (post.approval?.status == "APPROVED" && post.approval?.scope == "ALL_CHANNELS")
        // DRY_RUN_ONLY-style modes are not special-cased here: DRAFT_ONLY always fails the
        // authority check, whatever the approval state.
        val authorityValid = when (authorityMode) {
            SocialPublishMode.DRAFT_ONLY -> false
            SocialPublishMode.APPROVAL_REQUIRED -> isVariantApproved
            // Under AUTO_PUBLISH, any one of approval, the global autonomous flag or this
            // channel's own auto-publish authority is enough.
            SocialPublishMode.AUTO_PUBLISH -> isVariantApproved || agg.founderControls.liveAutonomousSocialPublishingEnabled || channelControl?.autoPublishAuthority == true
        }

        // 5. Frequency & Distribution Cadence Policy.
        val frequencyIssues = checkFrequencyPolicy(agg, postId, clock(), provider)
        // Every pause must be clear for the channel to be enabled. A missing per-channel control
        // counts as enabled.
        val channelEnabled = agg.founderControls.channelEnabled && (channelControl?.enabled ?: true) && !agg.founderControls.globalPause && !agg.founderControls.schedulePaused && !agg.founderControls.pausedCampaignIds.contains(post.campaignId)
        val frequencyValid = frequencyIssues.isEmpty() && channelEnabled

        // 6. Provider connection status.
        val linkedInStatus = connector.connectionStatus(cleanTenant, agg.providerConfig)
        val metaStatus = facebookConnector.metaConnectionStatus(cleanTenant, agg.metaProviderConfig)

        // 7. Build the provider request payload.
        val linkedInPayload = when (provider) {
            SocialProviderType.LINKEDIN -> connector.buildRestPostPayload(post, linkedInStatus.organizationUrn, agg.assets)
            SocialProviderType.FACEBOOK -> facebookConnector.buildChannelGraphPayload(SocialProviderType.FACEBOOK, post, variant, metaStatus, agg.assets, effectiveIdempotencyKey)
            SocialProviderType.INSTAGRAM -> instagramConnector.buildChannelGraphPayload(SocialProviderType.INSTAGRAM, post, variant, metaStatus, agg.assets, effectiveIdempotencyKey)
            else -> connector.buildRestPostPayload(post, linkedInStatus.organizationUrn, agg.assets)
        }

        // Resolve meta readiness if provider is Facebook/ Instagram.
        val metaRead = when (provider) {
            SocialProviderType.FACEBOOK -> metaStatus.facebookReadiness
            SocialProviderType.INSTAGRAM -> metaStatus.instagramReadiness
            else -> null
        }

        // Map Meta readiness onto the shared readiness scale.
        val providerReadiness = when (provider) {
            SocialProviderType.LINKEDIN -> linkedInStatus.scopeReadiness
            // Meta readiness states are folded onto the LinkedIn enum so the result has one
            // readiness type. Both admin and business-account requirements map to
            // ORG_ADMIN_REQUIRED, and anything unmapped maps to NO_SCOPES.
            SocialProviderType.FACEBOOK, SocialProviderType.INSTAGRAM -> when (metaRead) {
                MetaScopeReadiness.READY -> LinkedInScopeReadiness.READY
                MetaScopeReadiness.NOT_AUTHENTICATED -> LinkedInScopeReadiness.NOT_AUTHENTICATED
                MetaScopeReadiness.TOKEN_EXPIRED -> LinkedInScopeReadiness.TOKEN_EXPIRED
                MetaScopeReadiness.PAGE_ADMIN_REQUIRED,
                MetaScopeReadiness.INSTAGRAM_BUSINESS_ACCOUNT_REQUIRED -> LinkedInScopeReadiness.ORG_ADMIN_REQUIRED
                else -> LinkedInScopeReadiness.NO_SCOPES
            }
            else -> linkedInStatus.scopeReadiness
        }

        val evidenceChecks = mutableListOf<String>().apply {
            add("PROVIDER=${provider.name}")
            add("CONTENT_VALIDATION=${if (contentValid) "PASS" else "FAIL"}")
            add("QUALITY_GATE=${qualityEvaluation.qualityResult} (score=${qualityEvaluation.score})")
            add("FACTUAL_CLAIMS_MATCH_MASTER=${variant?.factualClaimsMatchMaster ?: true}")
            add("ASSET_VALIDATION=${if (assetsValid) "PASS" else "FAIL"}")
            add("AUTHORITY_MODE=$authorityMode (${if (authorityValid) "PASS" else "AWAITING_APPROVAL"})")
            add("FREQUENCY_POLICY=${if (frequencyValid) "PASS" else "HOLD"}")
            add("IDEMPOTENCY_KEY=${effectiveIdempotencyKey}")
            // Only one readiness line is recorded. Meta providers log the Meta state, and
            // everything else logs the LinkedIn state.
            if (metaRead != null) add("META_SCOPE_READINESS=$metaRead") else add("PROVIDER_SCOPE_READINESS=${linkedInStatus.scopeReadiness}")
            // No network call is made here. The payload is only built, and this line records that
            // fact.
            add("LIVE_NETWORK_CALLED=false")
        }

        val blockingReasons = mutableListOf<String>()
        if (!contentValid) blockingReasons.add("Content title/body missing or exceeds $maxLen characters.")
        blockingReasons.addAll(qualityEvaluation.blockingReasons)
        blockingReasons.addAll(assetIssues)
        if (!authorityValid) blockingReasons.add("Publish authority ($authorityMode) requires explicit founder approval for ${provider.name}.")
        blockingReasons.addAll(frequencyIssues)
        if (!channelEnabled) blockingReasons.add("Channel ${provider.name} or global schedule is currently paused/disabled in Founder Controls.")

        // These reasons block the result but do not affect wouldPublishIfProviderReady.
        when (provider) {
            SocialProviderType.LINKEDIN -> if (linkedInStatus.scopeReadiness != LinkedInScopeReadiness.READY) blockingReasons.add("External LinkedIn gate: scopeReadiness=${linkedInStatus.scopeReadiness} (requires w_organization_social on ${linkedInStatus.organizationUrn}).")
            SocialProviderType.FACEBOOK -> if (metaStatus.facebookReadiness != MetaScopeReadiness.READY) blockingReasons.add("External Meta Facebook gate: facebookReadiness=${metaStatus.facebookReadiness} (requires pages_manage_posts, pages_read_engagement and verified Page Admin on ${metaStatus.facebookPageId}).")
            SocialProviderType.INSTAGRAM -> if (metaStatus.instagramReadiness != MetaScopeReadiness.READY) blockingReasons.add("External Meta Instagram gate: instagramReadiness=${metaStatus.instagramReadiness} (requires instagram_basic, instagram_content_publish and linked Instagram Business account on ${metaStatus.instagramAccountId}).")
            else -> {}
        }

        // Provider readiness is left out on purpose, so this can be true while an external gate
        // still adds blocking reasons.
        val wouldPublishIfProviderReady = contentValid && qualityEvaluation.passed && assetsValid && authorityValid && frequencyValid

        val result = SocialPublishDryRunResult(
            dryRunId = "sdry-${provider.name.lowercase()}-${UUID.randomUUID().toString().take(8)}",
            postId = postId,
            tenantId = cleanTenant,
            channelId = effectiveChannelId,
            provider = provider,
            idempotencyKey = effectiveIdempotencyKey,
            contentValidationPassed = contentValid,
            qualityGatePassed = qualityEvaluation.passed,
            assetValidationPassed = assetsValid,
            authorityModePassed = authorityValid,
            frequencyPolicyPassed = frequencyValid,
            providerReadiness = providerReadiness,
            metaReadiness = metaRead,
            wouldPublishIfProviderReady = wouldPublishIfProviderReady,
            restPayloadPreview = linkedInPayload,
            graphPayloadPreview = linkedInPayload,
            evidenceChecks = evidenceChecks,
            blockingReasons = blockingReasons,
            externalNetworkCalled = false,
            createdAt = nowIso
        )

        // 8. Record the dry run on the post or variant, in the dry-run list and in the audit trail.
        val dryRunPublication = SocialPublication(
            publicationId = result.dryRunId,
            postId = postId,
            tenantId = cleanTenant,
            provider = provider,
            channelId = effectiveChannelId,
            idempotencyKey = effectiveIdempotencyKey,
            status = "DRY_RUN",
            restPayloadSnapshot = linkedInPayload,
            readinessStatusSnapshot = if (wouldPublishIfProviderReady) "DRY_RUN_VALIDATED" else "DRY_RUN_BLOCKED"
        )

        val updatedVariants = post.variants.map { v ->
            if (v.provider == provider) {
                // A publication already PUBLISHED is never replaced by a dry run. Any other status
                // is overwritten by this run.
                v.copy(
                    publication = v.publication?.takeIf { it.status == "PUBLISHED" } ?: dryRunPublication,
                    updatedAt = nowIso
                )
            } else v
        }

        // Only LinkedIn writes the post-level publication. For Meta providers the dry run is
        // stored on the variant alone.
        val updatedPublication = if (provider == SocialProviderType.LINKEDIN) {
            post.publication?.takeIf { it.status == "PUBLISHED" } ?: dryRunPublication
        } else {
            post.publication
        }

        post = post.copy(
            publication = updatedPublication,
            variants = updatedVariants,
            updatedAt = nowIso
        )

        // The entity id joins the post and provider, for example "p1:INSTAGRAM", so audits per
        // channel can be told apart.
        val audit = buildAuditEvent(
            tenantId = cleanTenant,
            actorId = actorId,
            entityId = "$postId:${provider.name}",
            action = "SOCIAL_PUBLISH_DRY_RUN",
            result = if (wouldPublishIfProviderReady) "DRY_RUN_VALIDATED" else "DRY_RUN_BLOCKED",
            details = "provider=${provider.name}, idempotencyKey=${effectiveIdempotencyKey}, readiness=${metaRead ?: linkedInStatus.scopeReadiness}"
        )

        // Only the post with this id is replaced, and all other posts keep their order and
        // content.
        val updatedPosts = agg.posts.map { if (it.postId == postId) post else it }
        saveAggregate(
            cleanTenant,
            agg.copy(
                posts = updatedPosts,
                dryRuns = (listOf(result) + agg.dryRuns).take(100),
                auditTrail = listOf(audit) + agg.auditTrail,
                updatedAt = nowIso,
            ),
        )
        return result
    }

}
