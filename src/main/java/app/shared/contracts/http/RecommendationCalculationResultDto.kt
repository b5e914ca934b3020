package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** The validator's receipt for one calculation; [deterministicResult] is null when it could not be computed. */
@Serializable
data class RecommendationCalculationResultDto(
    val calculationId: String,
    val inputs: List<RecommendationCalculationInputDto>,
    val formula: String,
    val deterministicResult: String? = null,
    val statedResult: String? = null,
    val unit: String,
    val currency: String? = null,
    val mixedCurrencyTotals: Map<String, List<RecommendationCalculationInputDto>> = emptyMap(),
    val fxEvidenceIds: List<String> = emptyList(),
    val kind: RecommendationCalculationKind,
)
