package app.host.executive.benchmark

import app.shared.contracts.http.RecommendationCalculationKind
import kotlinx.serialization.Serializable

/**
 * Benchmark-internal calculation proof.
 */
@Serializable
data class BenchmarkCalculationAnswer(
    val kind: RecommendationCalculationKind? = null,
    val inputEvidenceIds: List<String>,
    val statedResult: String,
    val resultUnit: String? = null,
    val resultCurrency: String? = null,
)
