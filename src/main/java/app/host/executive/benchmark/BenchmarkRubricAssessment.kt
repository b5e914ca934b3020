package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/** The independent assessor's scores. */
@Serializable
data class BenchmarkRubricAssessment(
    val scenarioId: String,
    val raterId: String,
    val raterKind: String,
    val raterModelId: String? = null,
    val assessedAt: String,
    val items: List<BenchmarkRubricScoreDto>,
)
