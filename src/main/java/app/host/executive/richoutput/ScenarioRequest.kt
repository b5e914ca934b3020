/*
 * Bundles a scenario's identity, its baseline validation and calculation, the assumptions to
 * apply, and the evaluation time passed in as now.
 */
package app.host.executive.richoutput

import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.RecommendationCalculationDto
import kotlinx.datetime.Instant

data class ScenarioRequest(
    val scenarioId: String,
    val label: String,
    val baseline: ExecutiveRecommendationValidationDto,
    val baselineCalculation: RecommendationCalculationDto,
    val assumptions: List<ScenarioAssumption>,
    val now: Instant,
)
