package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The DTO is a plain nested class, not inner, so it is created and serialized without any
 * CalderPortalService instance; the focus fields default to null and may be left out.
 */
class CalderPortalService {

    // Serializable analysis report: executive summary, optional focus question and answer, metrics,
    // scenarios, 12-month cash flow forecast, runway options, recommendations, assumptions and generation time.
    @Serializable
    data class CalderAnalysisReportDto(
        val executiveSummary: String,
        val focusQuestion: String? = null,
        val focusAnswer: String? = null,
        val metrics: CalderKeyMetricsDto,
        val scenarios: List<CalderScenarioComparisonDto>,
        val cashFlowForecast12m: List<CalderCashFlowMonthDto>,
        val runwayOptions: List<CalderRunwayOptionDto>,
        val recommendations: List<CalderRecommendationDto>,
        val assumptions: List<String>,
        val generatedAt: String,
    )

}
