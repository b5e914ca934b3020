package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Holds one repository plus the import, analysis, knowledge, export and Xero services, which the
 * workspace view below draws its fields from.
 */
class CalderPortalService(
    private val repository: CalderPortalRepository,
    private val importParser: CalderFinancialImportParser,
    private val analysisService: CalderAnalysisService,
    private val knowledgeService: CalderKnowledgeService,
    private val exportService: CalderCommercialExportService,
    private val xeroService: CalderXeroService
) {
    /**
     * Fields with defaults may be left out when decoding, so older serialized workspaces without
     * them still deserialize. latestSnapshot has no default and must be present, even as null.
     */
    @Serializable
    data class CalderWorkspaceDto(
        val tenantId: String,
        val hasSavedContext: Boolean,
        val context: CalderFinancialContextDto,
        val currentAnalysis: CalderAnalysisReportDto,
        val savedAnalyses: List<CalderAnalysisSnapshotSummaryDto>,
        val latestSnapshot: CalderAnalysisSnapshotDto?,
        val financialModel: CalderFinancialModelDto? = null,
        val importHistory: List<CalderImportHistoryItemDto> = emptyList(),
        val importedRows: List<CalderPreviewRowDto> = emptyList(),
        val interactiveScenarios: List<CalderScenarioDto> = emptyList(),
        val boardPacks: List<CalderBoardPackSummaryDto> = emptyList(),
        val knowledgeCatalog: CalderKnowledgeService.CalderKnowledgeCatalogDto? = null,
        val xeroConnection: CalderXeroConnectionStateDto? = null
    )
}
