package app.host.social

import java.time.Instant

// ── EzraSocialPlatformService ──────────────────────────────────────────────────

class EzraSocialPlatformService(
    private val clock: () -> Instant,
    private val qualityGate: SocialQualityGate
) {

    // ── Mutation methods ───────────────────────────────────────────────────────

    /**
     * Run the quality gate and asset checks on a post, move it through
     * QUALITY_REVIEW to READY_FOR_APPROVAL or WITHHELD, record an audit event,
     * and save the updated aggregate.
     */
    fun submitPostForQualityReview(
        tenantId: String,
        actorId: String,
        postId: String
    ): EzraSocialPlatformState {
        val tid = requireValidTenant(tenantId)
        val agg = getOrSeedAggregate(tid)
        val post = requireTenantPost(agg, tid, postId)
        // One timestamp is reused for the post, the aggregate and the save, so all three match.
        val nowTs = clock().toString()

        val evaluation = qualityGate.evaluatePost(
            title        = post.title,
            hook         = post.hook,
            body         = post.body,
            targetUrl    = post.targetUrl,
            claims       = post.claims,
            evidenceRefs = post.evidenceRefs
        )

        val (assetsValid, assetErrors) = qualityGate.validateAssets(
            post.format,
            post.assetIds,
            agg.assets
        )

        // Failing assets force the evaluation to FAIL even when the gate passed, appending asset
        // errors to its blocking reasons, so one result carries both kinds of failure.
        val effectiveEval = if (assetsValid) evaluation
        else evaluation.copy(
            qualityResult  = "FAIL",
            passed         = false,
            blockingReasons = evaluation.blockingReasons + assetErrors
        )

        val isApproved        = post.approval?.status == "APPROVED"
        val liveAutoEnabled   = agg.founderControls.liveAutonomousSocialPublishingEnabled

        // Entering QUALITY_REVIEW is checked first; if the post's current state forbids it,
        // validateTransition's failure stops the method before anything is saved.
        SocialPostStateMachine.validateTransition(
            fromState                       = post.state,
            toState                         = SocialPostState.QUALITY_REVIEW,
            evaluation                      = effectiveEval,
            assetsValid                     = assetsValid,
            publishMode                     = agg.founderControls.publishMode,
            isApproved                      = isApproved,
            liveAutonomousEnabled           = liveAutoEnabled
        )

        val targetState = if (effectiveEval.passed && assetsValid) {
            SocialPostStateMachine.validateTransition(
                fromState                       = SocialPostState.QUALITY_REVIEW,
                toState                         = SocialPostState.READY_FOR_APPROVAL,
                evaluation                      = effectiveEval,
                assetsValid                     = true,
                publishMode                     = agg.founderControls.publishMode,
                isApproved                      = isApproved,
                liveAutonomousEnabled           = liveAutoEnabled
            )
            SocialPostState.READY_FOR_APPROVAL
        } else {
            // The withheld branch validates with approval and live autonomy forced off, so a prior
            // approval or founder setting cannot affect whether a failed post may be withheld.
            SocialPostStateMachine.validateTransition(
                fromState                       = SocialPostState.QUALITY_REVIEW,
                toState                         = SocialPostState.WITHHELD,
                evaluation                      = effectiveEval,
                assetsValid                     = assetsValid,
                publishMode                     = agg.founderControls.publishMode,
                isApproved                      = false,
                liveAutonomousEnabled           = false
            )
            SocialPostState.WITHHELD
        }

        // Asset failure takes precedence over quality failure as the recorded category; a passing
        // post clears any earlier category to null.
        val failureCategory = if (!assetsValid) SocialFailureCategory.ASSET_FAILED
                     else if (!effectiveEval.passed) SocialFailureCategory.QUALITY_FAILED
                     else null

        // The post takes its claims, evidence refs and unverified claims from the evaluation, so
        // whatever the gate returns replaces the post's own values.
        val updatedPost = post.copy(
            claims                 = effectiveEval.claims,
            evidenceRefs           = effectiveEval.evidenceRefs,
            unverifiedClaims       = effectiveEval.unverifiedClaims,
            qualityResult          = effectiveEval.qualityResult,
            qualityEvaluation      = effectiveEval,
            state                  = targetState,
            failureCategory        = failureCategory,
            blockingReasons        = effectiveEval.blockingReasons.joinToString("; ").takeIf { it.isNotEmpty() },
            updatedAt              = nowTs
        )

        val audit = buildAuditEvent(
            tenantId     = tid,
            actorId      = actorId,
            entityId     = postId,
            action       = "SOCIAL_QUALITY_GATE_EVALUATED",
            result       = "${targetState.name} (${effectiveEval.qualityResult})",
            details      = effectiveEval.blockingReasons.joinToString("; ").ifEmpty { "All quality, claim, maturity, and asset gates passed." }
        )

        // The newest audit event goes first in the trail, and only the post with a matching postId
        // is replaced; others keep their position.
        val nextAgg = agg.copy(
            posts        = agg.posts.map { if (it.postId == postId) updatedPost else it },
            auditTrail   = listOf(audit) + agg.auditTrail,
            updatedAt    = nowTs
        )
        saveAggregate(tid, nextAgg)
        return toPlatformState(nextAgg)
    }

}
