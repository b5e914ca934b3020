/*
 * Turns validator defects, a review report and an already computed score into a release or denial
 * record. It collects every blocker that applies rather than stopping at the first. The score is
 * checked only against the policy threshold, and defects block on their own, regardless of what
 * the score already deducted for them.
 */
package app.host.artifact

import app.shared.domain.ArtifactQualityPolicy
import app.shared.domain.ArtifactQualityScore
import app.shared.domain.ArtifactReleaseRecord
import app.shared.domain.ArtifactReviewReport
import app.shared.domain.ArtifactSpecification
import app.shared.domain.ContentDefect
import app.shared.domain.NumericalDefect
import app.shared.domain.ReleaseBlocker
import app.shared.domain.ReleaseDecision
import app.shared.domain.ReviewDimension
import app.shared.domain.StructuralDefect
import app.shared.domain.TenantContext
import kotlinx.datetime.Clock
import java.util.UUID

/**
 * Zero-tolerance release gate: any defect, an incomplete or self-review, or a score below the
 * policy threshold denies release. The record is returned whatever the decision.
 */
class ArtifactReleaseGate {
    fun decide(
        ctx: TenantContext,
        spec: ArtifactSpecification,
        renderedArtifactId: String,
        policy: ArtifactQualityPolicy,
        score: ArtifactQualityScore,
        structuralDefects: List<StructuralDefect>,
        contentDefects: List<ContentDefect>,
        numericDefects: List<NumericalDefect>,
        reviewReport: ArtifactReviewReport,
        approvedBy: String,
        traceId: String = reviewReport.traceId,
    ): ArtifactReleaseRecord {
        // Insertion-ordered set: each blocker appears once, in the order checked, which is also
        // the order the reason string lists them.
        val blockers = linkedSetOf<ReleaseBlocker>()
        if (structuralDefects.isNotEmpty()) blockers += ReleaseBlocker.STRUCTURAL_DEFECT
        // The when covers every content defect kind with no else branch, so a new kind will not
        // compile until it is mapped here.
        for (defect in contentDefects) blockers += when (defect.kind) {
            ContentDefect.Kind.STALE_EVIDENCE -> ReleaseBlocker.STALE_EVIDENCE
            ContentDefect.Kind.CONTRADICTED_CLAIM -> ReleaseBlocker.CONTRADICTED_CLAIM
            // These three distinct kinds all surface as the single MISSING_CITATION blocker.
            ContentDefect.Kind.MISSING_CITATION, ContentDefect.Kind.REQUIRED_CITATION_ABSENT,
            ContentDefect.Kind.UNSUPPORTED_CLAIM -> ReleaseBlocker.MISSING_CITATION
        }
        if (numericDefects.isNotEmpty()) blockers += ReleaseBlocker.INCONSISTENT_NUMBERS
        val scored = reviewReport.dimensionScores.map { it.dimension }.toSet()
        // The review counts as incomplete when any review dimension is unscored, when the report
        // or the score belongs to a different rendered artifact, or when the reviewer is the
        // report's creator or the specification's author.
        val reviewIncomplete = !scored.containsAll(ReviewDimension.entries) ||
            reviewReport.renderedArtifactId != renderedArtifactId || score.renderedArtifactId != renderedArtifactId ||
            reviewReport.reviewerId == reviewReport.creatorId || reviewReport.reviewerId == spec.createdBy
        if (reviewIncomplete) blockers += ReleaseBlocker.REVIEW_INCOMPLETE
        // The check is strictly below, so an aggregate of 70 against a threshold of 70 does not
        // block.
        if (score.aggregate < policy.releaseThreshold) blockers += ReleaseBlocker.SCORE_BELOW_THRESHOLD
        val decision = if (blockers.isEmpty()) ReleaseDecision.RELEASED else ReleaseDecision.RELEASE_DENIED
        // A denial reads like "blocked by STRUCTURAL_DEFECT, SCORE_BELOW_THRESHOLD (score 40,
        // threshold 70)", using the enum names in check order.
        val reason = if (blockers.isEmpty()) {
            "score ${score.aggregate} meets threshold ${policy.releaseThreshold} with no blockers"
        } else {
            "blocked by ${blockers.joinToString(", ")} (score ${score.aggregate}, threshold ${policy.releaseThreshold})"
        }
        // decidedBy records approvedBy for both outcomes. A denial is returned, not thrown, so
        // callers must inspect decision.
        return ArtifactReleaseRecord(
            releaseId = UUID.randomUUID().toString(),
            tenantId = ctx.tenantId,
            specificationId = spec.specificationId,
            renderedArtifactId = renderedArtifactId,
            decision = decision,
            blockers = blockers.toList(),
            aggregateScore = score.aggregate,
            threshold = policy.releaseThreshold,
            reason = reason,
            decidedBy = approvedBy,
            decidedAtEpochMillis = Clock.System.now(),
            traceId = traceId,
        )
    }
}
