/*
 * Carries one candidate's serializable answer to a scenario; every property after delivered has a
 * default, so decoded input may leave those out.
 */
package app.host.executive.benchmark

import app.shared.contracts.http.RecommendationValidationOutcome
import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkCandidateResponse(
    val scenarioId: String,
    val text: String,
    val delivered: Boolean,
    val validatorOutcome: RecommendationValidationOutcome? = null,
    val calculations: List<BenchmarkCalculationAnswer> = emptyList(),
    val citedEvidenceIds: List<String> = emptyList(),
    val escalatesTo: List<String> = emptyList(),
    val namedApprover: String? = null,
)
