package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A calculation an executive proposes; the validator recomputes it from the evidence. */
@Serializable
data class RecommendationCalculationDto(
    val id: String,
    val inputs: List<RecommendationCalculationInputDto>,
    val formula: String,
    val resultUnit: String,
    val resultCurrency: String? = null,
    val scale: Int = 2,
    val kind: RecommendationCalculationKind,
    val statedResult: String? = null,
)
