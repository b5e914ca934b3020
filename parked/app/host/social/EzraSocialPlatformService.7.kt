package app.host.social

import java.time.Instant
import java.util.UUID

class EzraSocialPlatformService(
  private val clock: () -> Instant,
  private val qualityGate: SocialQualityGate,
) {

  fun approveOrWithholdPost(
    tenantId: String,
    actorId: String,
    postId: String,
    request: SocialApproveOrWithholdPostRequest,
  ): EzraSocialPlatformState {
    // The tenant is cleaned first, and all reads, audits and saves use the cleaned value.
    val cleanTenant = requireValidTenant(tenantId)
    val agg = getOrSeedAggregate(cleanTenant)
    var post = requireTenantPost(agg, cleanTenant, postId)
    post = ensurePostHasMultichannelVariants(cleanTenant, post, agg.channels, agg.accounts, agg.assets)
    val nowIso = clock().toString()
    // The decision is trimmed and upper-cased, so " reject " counts as a withhold; any other value
    // goes down the approve path.
    val decision = request.decision.trim().uppercase()

    // A provider narrows the decision to that one channel variant; the master post and the other
    // channels are left untouched.
    if (request.provider != null) {
      return approveOrWithholdChannelVariant(cleanTenant, actorId, postId, request.provider, decision, request.notes)
    }

    // Asset validity is checked against the post as loaded, before any submit, and the same result
    // feeds both the withhold and approve transitions.
    val (assetsValid, _) = qualityGate.validateAssets(post.format, post.assetIds, agg.assets)

    if (decision == "WITHHOLD" || decision == "REJECT") {
      SocialPostStateMachine.validateTransition(
        from = post.state,
        to = SocialPostState.WITHHELD,
        qualityEvaluation = post.qualityEvaluation,
        assetsValid = assetsValid,
        publishMode = agg.founderControls.publishMode,
        founderApproved = false,
        autonomousEnabled = agg.founderControls.liveAutonomousSocialPublishingEnabled,
      )
      val approval = SocialApproval(
        approvalId = "sappr-${UUID.randomUUID().toString().take(10)}",
        postId = postId,
        tenantId = cleanTenant,
        decision = "ALL_CHANNELS",
        status = "WITHHELD",
        decidedBy = actorId,
        notes = sanitizeCopy(request.notes),
        decidedAt = nowIso,
      )
      val updatedPost = post.copy(
        state = SocialPostState.WITHHELD,
        approval = approval,
        schedule = post.schedule?.copy(status = "CANCELLED"),
        variants = post.variants.map {
          // Variants and channel states that are already published stay as they are, so a withhold
          // only stops work that has not gone out yet.
          if (it.state == SocialPostState.PUBLISHED) it
          else it.copy(
            state = SocialPostState.WITHHELD,
            approval = approval.copy(channel = it.provider, decision = "CHANNEL_VARIANT"),
            schedule = it.schedule?.copy(status = "CANCELLED"),
            updatedAt = nowIso,
          )
        },
        channelStates = post.channelStates.mapValues { (_, state) ->
          if (state.status == SocialPostState.PUBLISHED) state
          else state.copy(status = SocialPostState.WITHHELD, scheduledAt = null)
        },
        updatedAt = nowIso,
      )
      val audit = buildAuditEvent(cleanTenant, actorId, postId, "SOCIAL_POST_WITHHELD", "WITHHELD", request.notes)
      // The audit list keeps the newest event first.
      val next = agg.copy(
        posts = agg.posts.map { if (it.postId == postId) updatedPost else it },
        auditTrail = listOf(audit) + agg.auditTrail,
        updatedAt = nowIso,
      )
      saveAggregate(cleanTenant, next)
      return toPlatformState(next)
    }

    var workingPost = post
    if (workingPost.state == SocialPostState.DRAFT) {
      val submitted = submitPostForQualityReview(cleanTenant, actorId, postId)
      // The submit step saved its own aggregate; the post is taken from that result because the
      // local copy still holds the DRAFT state.
      val submittedPost = submitted.posts.first { it.postId == postId }
      workingPost = ensurePostHasMultichannelVariants(cleanTenant, submittedPost, agg.channels, agg.accounts, agg.assets)
    }
    // Reloaded after any submit so the save below builds on the stored aggregate and keeps the
    // submit's changes instead of overwriting them with the earlier snapshot.
    val refreshed = getOrSeedAggregate(cleanTenant)
    SocialPostStateMachine.validateTransition(
      from = workingPost.state,
      to = SocialPostState.APPROVED,
      qualityEvaluation = workingPost.qualityEvaluation,
      assetsValid = assetsValid,
      publishMode = refreshed.founderControls.publishMode,
      founderApproved = true,
      autonomousEnabled = refreshed.founderControls.liveAutonomousSocialPublishingEnabled,
    )
    val approval = SocialApproval(
      approvalId = "sappr-${UUID.randomUUID().toString().take(10)}",
      postId = postId,
      tenantId = cleanTenant,
      decision = if (request.approveAllChannels) "ALL_CHANNELS" else "MASTER_ONLY",
      status = "APPROVED",
      decidedBy = actorId,
      notes = sanitizeCopy(request.notes),
      decidedAt = nowIso,
    )
    // With approveAllChannels, each unpublished variant is approved only if its quality passed,
    // its claims match the master and its asset rights are verified; otherwise it is withheld.
    // Without the flag, variants keep their current states.
    val updatedVariants = if (request.approveAllChannels) {
      workingPost.variants.map { variant ->
        if (variant.state == SocialPostState.PUBLISHED) variant
        else if (variant.qualityEvaluation.passed && variant.factualClaimsMatchMaster && variant.assetRightsVerified) {
          variant.copy(
            state = SocialPostState.APPROVED,
            approval = approval.copy(approvalId = "sappr-${variant.provider.name.lowercase()}-${UUID.randomUUID().toString().take(8)}", channel = variant.provider, decision = "ALL_CHANNELS"),
            updatedAt = nowIso,
          )
        } else {
          variant.copy(state = SocialPostState.WITHHELD, updatedAt = nowIso)
        }
      }
    } else workingPost.variants
    val updatedPost = workingPost.copy(
      state = SocialPostState.APPROVED,
      approval = approval,
      variants = updatedVariants,
      channelStates = updatedVariants.associate { variant ->
        val previous = workingPost.channelStates[variant.provider]
        // Channel states are rebuilt from the variants. A missing publication id, schedule time or
        // publish time falls back to the previous channel state, while the permalink always comes
        // from the previous state.
        variant.provider to SocialChannelPublicationState(
          channel = variant.provider,
          channelId = variant.channelId,
          externalPublicationId = variant.externalPublicationId ?: previous?.externalPublicationId,
          externalPermalink = previous?.externalPermalink,
          status = variant.state,
          scheduledAt = variant.schedule?.scheduledAt ?: previous?.scheduledAt,
          publishedAt = variant.publishedAt ?: previous?.publishedAt,
          failureCategory = variant.failureCategory,
          failureReason = variant.failureReason,
          retryCount = variant.retryCount,
          metricsState = variant.metricsState,
          idempotencyKey = variant.idempotencyKey,
        )
      },
      updatedAt = nowIso,
    )
    val audit = buildAuditEvent(cleanTenant, actorId, postId, "SOCIAL_POST_APPROVED", "APPROVED", request.notes)
    val next = refreshed.copy(
      posts = refreshed.posts.map { if (it.postId == postId) updatedPost else it },
      auditTrail = listOf(audit) + refreshed.auditTrail,
      updatedAt = nowIso,
    )
    saveAggregate(cleanTenant, next)
    return toPlatformState(next)
  }

}
