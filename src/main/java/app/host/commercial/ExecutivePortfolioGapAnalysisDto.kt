/*
 * Serializable gap review holding per-function assessments, three priority string lists, and the
 * recommended next smallest gap with its rationale.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class ExecutivePortfolioGapAnalysisDto(
    val functionAssessments: List<PortfolioFunctionAssessmentDto>,
    val mustHaveNow: List<String>,
    val laterProductionise: List<String>,
    val notNeeded: List<String>,
    val recommendedNextExecutiveSmallestProductionisableGap: String,
    val rationale: String,
)
