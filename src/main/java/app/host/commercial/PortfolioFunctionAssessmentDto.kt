package app.host.commercial

import kotlinx.serialization.Serializable

// A single business function's assessment within a portfolio gap analysis -- including functions the
// portfolio already covers adequately, not just the missing one.
@Serializable
data class PortfolioFunctionAssessmentDto(
    val functionName: String,
    val currentOwnerOrCoverage: String,
    val gapPriority: PortfolioGapPriority,
    val operationalAssessment: String,
    val requiresNewExecutiveNow: Boolean,
)
