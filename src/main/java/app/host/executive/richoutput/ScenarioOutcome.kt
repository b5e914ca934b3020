/*
 * Models a scenario evaluation's result as a closed pair of cases, so a when over it needs no else
 * branch: computed baseline, scenario and delta values with their evidence, or a rejection.
 */
package app.host.executive.richoutput

import app.shared.contracts.http.RecommendationCalculationResultDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationValidationIssueDto
import kotlinx.datetime.Instant

sealed interface ScenarioOutcome {
    data class Computed(
        val scenarioId: String,
        val label: String,
        val baselineCalculationId: String,
        val computedAt: Instant,
        val baselineResult: String,
        val scenarioResult: String,
        val deltaResult: String,
        val assumptionEvidence: List<RecommendationEvidenceDto>,
        val resultEvidence: RecommendationEvidenceDto,
        val deltaEvidence: RecommendationEvidenceDto,
        val scenarioCalculation: RecommendationCalculationResultDto,
    ) : ScenarioOutcome

    /**
     * Issues default to an empty list, so a rejection may carry just a code.
     */
    data class Rejected(
        val code: String,
        val issues: List<RecommendationValidationIssueDto> = emptyList(),
    ) : ScenarioOutcome
}
