package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One reviewer's per-dimension assessment of one case against one declared comparator. */
@Serializable
data class BenchmarkAssessment(
    val assessmentId: String,
    val runId: String,
    val caseId: String,
    val comparator: ComparatorIdentity,
    val rater: String,
    val dimensions: List<DimensionAssessment>,
    val assessedAt: Instant,
    val traceId: String,
) {
    /**
     * Alias of rater with no backing field, so only rater appears when serialized.
     */
    val reviewerId: String get() = rater
}
