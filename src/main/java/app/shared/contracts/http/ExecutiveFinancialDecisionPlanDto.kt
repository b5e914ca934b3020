/*
 * Carries a financial decision plan tied to one source snapshot hash. It holds the objective, the
 * calculations required and ready, the known metrics, missing and to-be-confirmed inputs, and
 * optional runway, commitment and dataset results.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

/**
 * selectedMethodIds has no backing field, so it is not serialized and always returns
 * requiredCalculations unchanged; for example, ["A","B"] yields ["A","B"].
 */
@Serializable
data class ExecutiveFinancialDecisionPlanDto(
    val sourceSnapshotSha256: String,
    val objective: ExecutiveFinancialObjective,
    val businessQuestionInterpretation: String,
    val requiredCalculations: List<String>,
    val readyCalculations: List<String>,
    val readiness: ExecutiveFinancialCalculationReadiness,
    val knownMetricIds: List<String>,
    val missingInputs: List<String>,
    val userInputsToConfirm: List<String>,
    val plainLanguageSummary: String,
    val limitations: List<String>,
    val runwayComparison: ExecutiveFinancialRunwayComparison? = null,
    val commitmentComparison: ExecutiveFinancialCommitmentComparison? = null,
    val dataset: RichDataReferenceDto? = null,
    val runwayOptions: ExecutiveFinancialRunwayOptionsDto? = null,
) {
    /** The planner selects one method per required calculation, in the same order. */
    val selectedMethodIds: List<String> get() = requiredCalculations
}
