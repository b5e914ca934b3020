package app.host.social

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

class EzraSocialPlatformService(
  private val tenantStore: SocialTenantStore,
  private val registry: SocialRegistryStore,
  private val planningStore: SocialPlanningStore,
  private val measurementStore: SocialMeasurementStore,
  private val connectors: Map<SocialProviderType, SocialPublishingConnector>,
  private val qualityGate: SocialQualityGate = SocialQualityGate(),
  private val policyGate: SocialPolicyGate = SocialPolicyGate(),
  private val noopConnector: NoopSocialPublishingConnector = NoopSocialPublishingConnector(),
  private val facebookConnector: MetaSocialPublishingConnector =
    MetaSocialPublishingConnector(MetaChannelConfig(provider = SocialProviderType.FACEBOOK)),
  private val clock: () -> Instant = { Instant.now() }
) {

  companion object

  private fun ensurePostHasMultichannelVariants(
    tenantId: String,
    post: SocialPost,
    channels: List<SocialChannel>,
    accounts: List<SocialAccount>,
    assets: List<SocialAsset>
  ): SocialPost {
    val nowIso = clock().toString()
    val existingByProvider = post.variants.associateBy { it.provider }

    // Instagram falls back to the first asset that is both APPROVED and rights-verified when the
    // post has no assets; with none such the list stays empty.
    val defaultVisualAssetIds = post.assetIds.ifEmpty {
      val firstApprovedAsset = assets.firstOrNull { it.approvalStatus == "APPROVED" && it.rightsVerified }
      if (firstApprovedAsset != null) listOf(firstApprovedAsset.assetId) else emptyList()
    }

    val builtVariants = listOf(
      SocialProviderType.LINKEDIN,
      SocialProviderType.FACEBOOK,
      SocialProviderType.INSTAGRAM
    ).map { prov ->
      val existingVariant = existingByProvider[prov]
      // When no channel is registered for the provider, a synthetic id is built from the provider
      // name and tenant, e.g. "sch-facebook-t1" for tenant "t1".
      val channelId = channels.find { it.provider == prov }?.channelId ?: "sch-${prov.name.lowercase()}-$tenantId"
      val accountId = accounts.find { it.provider == prov }?.accountId ?: "sacc-${prov.name.lowercase()}-$tenantId"

      // An existing variant keeps its copy, format and assets; only its channel and account ids
      // and the asset-handling flag are recomputed here.
      if (existingVariant != null) {
        val baseAssetValidation = qualityGate.validateAssets(existingVariant.format, existingVariant.assetIds, assets)
        val connectorAssetIssues = if (prov != SocialProviderType.LINKEDIN) {
          // Every non-LinkedIn provider, Instagram included, is checked through the
          // Facebook-configured connector, with the provider passed explicitly.
          facebookConnector.validateChannelRequirements(prov, post, existingVariant, assets)
        } else emptyList()

        existingVariant.copy(
          channelId = channelId,
          accountId = accountId,
          assetHandlingPassed = baseAssetValidation.first && connectorAssetIssues.isEmpty()
        )
      } else {
        val variantFormat = when (prov) {
          SocialProviderType.LINKEDIN -> post.format
          // Facebook maps IMAGE_CAPTION to TEXT_IMAGE; Instagram is always IMAGE_CAPTION
          // regardless of the post format.
          SocialProviderType.FACEBOOK -> if (post.format == SocialPostFormat.IMAGE_CAPTION) SocialPostFormat.TEXT_IMAGE else post.format
          SocialProviderType.INSTAGRAM -> SocialPostFormat.IMAGE_CAPTION
          else -> post.format
        }

        val (variantHook, variantBody) = when (prov) {
          SocialProviderType.LINKEDIN -> Pair(post.hook, post.body)
          SocialProviderType.FACEBOOK -> Pair(
            sanitizeCopy("Practical finance visibility for NZ founders and leadership teams: ${post.hook}"),
            sanitizeCopy("${post.body}\n\nHow is your team currently preparing 12-month cash flow and scenario views before board decisions?")
          )
          SocialProviderType.INSTAGRAM -> Pair(
            sanitizeCopy("Visual-First Executive Brief: ${post.title}."),
            sanitizeCopy("${post.hook}\n\n${post.body}\n\nReview the full ARDENT CFO workflow at ardent.example (link in bio).")
          )
          else -> Pair(post.hook, post.body)
        }

        val variantAssetIds = if (prov == SocialProviderType.INSTAGRAM) defaultVisualAssetIds else post.assetIds

        val variantHashtags = when (prov) {
          SocialProviderType.LINKEDIN -> post.hashtags.take(4)
          SocialProviderType.FACEBOOK -> post.hashtags.take(3)
          // Instagram appends fixed tags, drops duplicates, then caps at 8, so post tags come
          // first and fixed tags fill remaining slots, e.g. 7 post tags leave room for just one.
          SocialProviderType.INSTAGRAM -> (post.hashtags + listOf("#SMEFinance", "#BoardPack", "#DigitalExecutive")).distinct().take(8)
          else -> post.hashtags
        }

        val variantCta = when (prov) {
          SocialProviderType.LINKEDIN -> post.callToAction
          SocialProviderType.FACEBOOK -> "See how ARDENT structures your 12-month cash forecast at NZ$299/month excluding applicable GST"
          SocialProviderType.INSTAGRAM -> "Explore ARDENT CFO via the link in bio (NZ$299/month excluding applicable GST)"
          else -> post.callToAction
        }

        val variantTargetUrl = when (prov) {
          // Only the literal "utm_source=linkedin" is rewritten; a URL without it passes through
          // unchanged.
          SocialProviderType.FACEBOOK -> post.targetUrl.replace("utm_source=linkedin", "utm_source=facebook")
          SocialProviderType.INSTAGRAM -> post.targetUrl.replace("utm_source=linkedin", "utm_source=instagram")
          else -> post.targetUrl
        }

        val variantQualityEval = qualityGate.evaluateChannelVariant(
          provider = prov,
          format = variantFormat,
          title = post.title,
          hook = variantHook,
          body = variantBody,
          targetUrl = variantTargetUrl,
          originalClaims = post.claims,
          originalEvidenceRefs = post.evidenceRefs,
          claims = post.claims,
          evidenceRefs = post.evidenceRefs,
          assetIds = variantAssetIds,
          knownAssets = assets
        )
        val baseAssetValidation = qualityGate.validateAssets(variantFormat, variantAssetIds, assets)
        val connectorAssetIssues = if (prov != SocialProviderType.LINKEDIN) {
          // A new variant has no stored variant yet, so the post is passed with the adapted format
          // and assets in place of one.
          facebookConnector.validateChannelRequirements(prov, post.copy(format = variantFormat, assetIds = variantAssetIds), null, assets)
        } else emptyList()

        // The LinkedIn variant mirrors the post itself; other channels start as drafts unless every check passes.
        val variantState = if (prov == SocialProviderType.LINKEDIN) {
          // The LinkedIn variant carries the post's own state, approval, schedule, publication and
          // failure data; other new variants start with none of these.
          post.state
        } else if (!variantQualityEval.passed || !baseAssetValidation.first || connectorAssetIssues.isNotEmpty()) {
          SocialPostState.DRAFT
        } else {
          SocialPostState.READY_FOR_APPROVAL
        }

        SocialChannelVariant(
          variantId = "svar-${post.postId}-${prov.name.lowercase()}",
          postId = post.postId,
          tenantId = tenantId,
          provider = prov,
          channelId = channelId,
          accountId = accountId,
          adaptationPolicyVersion = when (prov) {
            SocialProviderType.LINKEDIN -> "VOICE_PROFESSIONAL_COMPANY"
            SocialProviderType.FACEBOOK -> "VOICE_CONVERSATIONAL_COMPANY"
            SocialProviderType.INSTAGRAM -> "VOICE_VISUAL_FIRST_CAPTION"
            else -> "VOICE_PROFESSIONAL_COMPANY"
          },
          format = variantFormat,
          title = post.title,
          hook = variantHook,
          body = variantBody,
          callToAction = variantCta,
          targetUrl = variantTargetUrl,
          hashtags = variantHashtags,
          assetIds = variantAssetIds,
          claims = post.claims,
          evidenceRefs = post.evidenceRefs,
          approvedOriginalContentPassed = true,
          assetHandlingPassed = baseAssetValidation.first && connectorAssetIssues.isEmpty(),
          qualityResult = variantQualityEval.qualityResult,
          policyEvaluation = variantQualityEval,
          state = variantState,
          approval = if (prov == SocialProviderType.LINKEDIN) post.approval else null,
          schedule = if (prov == SocialProviderType.LINKEDIN) post.schedule else null,
          publication = if (prov == SocialProviderType.LINKEDIN) post.publication else null,
          externalPostUrn = if (prov == SocialProviderType.LINKEDIN) post.publication?.externalPostUrn else null,
          publishedAt = if (prov == SocialProviderType.LINKEDIN) post.publication?.publishedAt else null,
          failureCategory = if (prov == SocialProviderType.LINKEDIN) post.lastFailureCategory else null,
          failureReason = if (prov == SocialProviderType.LINKEDIN) post.lastFailureMessage else null,
          retryCount = if (prov == SocialProviderType.LINKEDIN) (post.schedule?.attemptCount ?: 0) else 0,
          metricsState = SocialMetricCapabilityState.NOT_AUTHORISED,
          idempotencyKey = if (prov == SocialProviderType.LINKEDIN) {
            post.idempotencyKey
          } else {
            // Non-LinkedIn keys are derived from tenant, post, provider, version, title and
            // adapted body, so editing any of these yields a new key for that channel.
            computeChannelIdempotencyKey(tenantId, post.postId, prov, post.currentVersion, post.title, variantBody)
          },
          createdAt = nowIso
        )
      }
    }

    // Channel states are rebuilt from the variants, but publication id, permalink, schedule time
    // and publish time fall back to the previous state so a variant lacking them does not erase
    // recorded values.
    val channelStates = builtVariants.associate { v ->
      val prev = post.channelStates[v.provider]
      v.provider to SocialChannelPublicationState(
        provider = v.provider,
        channelId = v.channelId,
        externalPublicationId = v.externalPublicationId ?: prev?.externalPublicationId,
        externalPermalink = v.publication?.externalPermalink ?: prev?.externalPermalink,
        state = v.state,
        scheduledAt = v.schedule?.scheduledAt ?: prev?.scheduledAt,
        publishedAt = v.publishedAt ?: prev?.publishedAt,
        failureCategory = v.failureCategory,
        failureReason = v.failureReason,
        retryCount = v.retryCount,
        metricsState = v.metricsState,
        idempotencyKey = v.idempotencyKey
      )
    }

    // Variants for providers other than the three listed are dropped, since the variant list is
    // replaced wholesale.
    return post.copy(
      variants = builtVariants,
      channelStates = channelStates
    )
  }

  private fun parseScheduledInstant(rawScheduledAt: String): Instant {
    val trimmed = rawScheduledAt.trim()
    // Date-only values fall back to 09:00 UTC on that day.
    return runCatching { Instant.parse(trimmed) }
      .recoverCatching { LocalDate.parse(trimmed).atTime(9, 0).toInstant(ZoneOffset.UTC) }
      .getOrElse { throw IllegalArgumentException("Invalid scheduledAt timestamp: $rawScheduledAt") }
  }

  private fun requireValidTenant(tenantId: String): String {
    // Surrounding whitespace is removed, so " t1 " and "t1" name the same tenant.
    val normalized = tenantId.trim()
    require(normalized.isNotEmpty()) { "tenantId must not be blank" }
    return normalized
  }

  private fun requireTenantPost(agg: StoredSocialPlatformAggregate, tenantId: String, postId: String): SocialPost {
    val post = agg.posts.firstOrNull { it.postId == postId }
      ?: throw IllegalArgumentException("Social post '$postId' not found for tenant '$tenantId'.")
    // Posts are looked up by id alone, so the tenant check is what stops a post from another
    // tenant being returned.
    check(post.tenantId == tenantId) { "Tenant isolation violation: post '$postId' does not belong to tenant '$tenantId'." }
    return post
  }
}
