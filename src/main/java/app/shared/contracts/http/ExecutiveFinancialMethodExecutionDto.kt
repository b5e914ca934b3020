package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A rejected request carries only issues; an executed one also carries its result, calculation and assurance. */
@Serializable
data class ExecutiveFinancialMethodExecutionDto(
    val requestId: String,
    val method: ExecutiveFinancialMethod,
    val result: RecommendationCalculationResultDto? = null,
    val calculation: RecommendationCalculationDto? = null,
    val assurance: DecisionAssuranceEpistemicStatus? = null,
    val issues: List<RecommendationValidationIssueDto> = emptyList(),
    val notes: List<String> = emptyList(),
)
