package app.host.commercial

import kotlinx.serialization.Serializable

object CalderPortalService {

    /**
     * Flat per-scenario totals side by side so scenarios compare directly; runwayMonths is null
     * when no runway figure is given, and meetsTargetRunway is sent precomputed.
     */
    @Serializable
    data class CalderScenarioComparisonDto(
        val scenarioId: String,
        val label: String,
        val description: String,
        val monthlyRevenue: Double,
        val monthlyTotalSpend: Double,
        val monthlyNetBurn: Double,
        val runwayMonths: Double?,
        val endingCash12m: Double,
        val meetsTargetRunway: Boolean
    )

    /**
     * One payload for the whole portal view; nullable members (latestSnapshot, financialModel,
     * knowledgeCatalog, xeroConnection) may be absent, while lists are sent empty.
     */
    @Serializable
    data class CalderWorkspaceDto(
        val tenantId: String,
        val hasSavedContext: Boolean,
        val context: CalderFinancialContextDto,
        val currentAnalysis: CalderAnalysisReportDto,
        val savedAnalyses: List<CalderAnalysisSnapshotSummaryDto>,
        val latestSnapshot: CalderAnalysisSnapshotDto?,
        val financialModel: CalderFinancialModelDto?,
        val importHistory: List<CalderImportHistoryItemDto>,
        val importedRows: List<CalderPreviewRowDto>,
        val interactiveScenarios: List<CalderScenarioDto>,
        val boardPacks: List<CalderBoardPackSummaryDto>,
        val knowledgeCatalog: CalderKnowledgeService.CalderKnowledgeCatalogDto?,
        val xeroConnection: CalderXeroConnectionStateDto?
    )

}
