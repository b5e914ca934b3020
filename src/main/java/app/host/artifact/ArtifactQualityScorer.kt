/*
 * Computes one aggregate quality score for a rendered artifact from a review report and three
 * lists of validator defects. It packages that score with the policy identity and trace id into a
 * new score record. Each record gets a fresh random id and the current time, so two calls with
 * equal inputs still yield distinct records.
 */
package app.host.artifact

import app.shared.domain.ArtifactQualityPolicy
import app.shared.domain.ArtifactQualityScore
import app.shared.domain.ArtifactReviewReport
import app.shared.domain.ContentDefect
import app.shared.domain.NumericalDefect
import app.shared.domain.ReviewDimension
import app.shared.domain.StructuralDefect
import app.shared.domain.TenantContext
import kotlinx.datetime.Clock
import java.util.UUID

/**
 * Aggregate quality 0-100: the mean of the independent review over every review dimension (an
 * unscored dimension counts 0), less a fixed penalty per defect found by the validators.
 */
class ArtifactQualityScorer(
    private val structuralPenalty: Int = 10,
    private val contentPenalty: Int = 15,
    private val numericalPenalty: Int = 20,
) {
    fun score(
        ctx: TenantContext,
        renderedArtifactId: String,
        policy: ArtifactQualityPolicy,
        structuralDefects: List<StructuralDefect>,
        contentDefects: List<ContentDefect>,
        numericDefects: List<NumericalDefect>,
        reviewReport: ArtifactReviewReport,
        traceId: String = reviewReport.traceId,
    ): ArtifactQualityScore {
        // Scores are clamped to 0..100 before averaging; if a dimension appears twice, the later
        // entry wins.
        val byDimension = reviewReport.dimensionScores.associate { it.dimension to it.score.coerceIn(0, 100) }
        // Integer division truncates, so entries summing to 250 over three dimensions give 83.
        val reviewMean = ReviewDimension.entries.sumOf { byDimension[it] ?: 0 } / ReviewDimension.entries.size
        // With the default penalties, one structural and one numerical defect cost 10 + 20 = 30.
        val penalty = structuralDefects.size * structuralPenalty + contentDefects.size * contentPenalty +
            numericDefects.size * numericalPenalty
        // A mean of 83 less 30 gives 53, and penalties larger than the mean floor at 0. The stored
        // dimensionScores are the report's raw values, not the clamped ones.
        return ArtifactQualityScore(
            scoreId = UUID.randomUUID().toString(),
            tenantId = ctx.tenantId,
            renderedArtifactId = renderedArtifactId,
            policyId = policy.policyId,
            policyVersion = policy.version,
            aggregate = (reviewMean - penalty).coerceIn(0, 100),
            dimensionScores = reviewReport.dimensionScores,
            createdAtEpochMillis = Clock.System.now(),
            traceId = traceId,
        )
    }
}
