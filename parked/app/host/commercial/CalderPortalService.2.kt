package app.host.commercial

import app.host.persistence.Database
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Facade over the commercial engine and the Xero integration. Each per-tenant call reloads the
 * workspace, and each mutating call returns state reloaded after the write, so callers see what
 * was persisted.
 */
class CalderPortalService(
    private val db: Database,
    private val commercialEngine: CalderCommercialEngine,
    private val xeroIntegration: CalderXeroIntegrationService,
    private val json: Json,
) {

    fun listImportHistory(tenantId: String): List<CalderImportHistoryItemDto> {
        return commercialEngine.listImportHistory(tenantId)
    }

    fun saveScenario(
        tenantId: String,
        accountId: String,
        request: CalderScenarioSaveRequestDto,
    ): CalderScenarioDto {
        val ws = loadWorkspace(tenantId)
        // Build the model on demand when the workspace has none cached.
        val model = ws.financialModel
            ?: commercialEngine.buildFinancialModel(tenantId, ws.context, ws.currentAnalysis)
        return commercialEngine.saveScenario(tenantId, accountId, ws.context, model, request)
    }

    fun renameScenario(
        tenantId: String,
        accountId: String,
        scenarioId: String,
        newName: String,
    ): CalderScenarioDto {
        val ws = loadWorkspace(tenantId)
        val model = ws.financialModel
            ?: commercialEngine.buildFinancialModel(tenantId, ws.context, ws.currentAnalysis)
        return commercialEngine.renameScenario(tenantId, accountId, scenarioId, newName, ws.context, model)
    }

    fun duplicateScenario(
        tenantId: String,
        accountId: String,
        scenarioId: String,
        newName: String? = null,
    ): CalderScenarioDto {
        val ws = loadWorkspace(tenantId)
        val model = ws.financialModel
            ?: commercialEngine.buildFinancialModel(tenantId, ws.context, ws.currentAnalysis)
        return commercialEngine.duplicateScenario(tenantId, accountId, scenarioId, newName, ws.context, model)
    }

    fun deleteScenario(tenantId: String, scenarioId: String): List<CalderScenarioDto> {
        // Delete runs before the load, so the returned list reflects the removal.
        commercialEngine.deleteScenario(tenantId, scenarioId)
        val ws = loadWorkspace(tenantId)
        return ws.interactiveScenarios
    }

    fun generateBoardPack(
        tenantId: String,
        accountId: String,
        request: CalderBoardPackGenerateRequest,
    ): CalderBoardPackSummaryDto {
        val ws = loadWorkspace(tenantId)
        val model = ws.financialModel
            ?: commercialEngine.buildFinancialModel(tenantId, ws.context, ws.currentAnalysis)
        return commercialEngine.generateBoardPack(
            tenantId,
            accountId,
            ws.context,
            model,
            ws.currentAnalysis,
            request,
            ws.xeroConnection,
        )
    }

    fun listBoardPacks(tenantId: String): List<CalderBoardPackSummaryDto> {
        return commercialEngine.listBoardPacks(tenantId)
    }

    fun getBoardPack(tenantId: String, packId: String): CalderBoardPackSummaryDto? {
        return commercialEngine.getBoardPack(tenantId, packId)
    }

    fun regenerateBoardPack(
        tenantId: String,
        accountId: String,
        packId: String,
    ): CalderBoardPackSummaryDto {
        val ws = loadWorkspace(tenantId)
        val model = ws.financialModel
            ?: commercialEngine.buildFinancialModel(tenantId, ws.context, ws.currentAnalysis)
        return commercialEngine.regenerateBoardPack(
            tenantId,
            accountId,
            packId,
            ws.context,
            model,
            ws.currentAnalysis,
            ws.xeroConnection,
        )
    }

    fun renderBoardPackHtml(tenantId: String, packId: String): String? {
        return commercialEngine.renderBoardPackHtml(tenantId, packId)
    }

    fun renderBoardPackPdf(tenantId: String, packId: String): ByteArray? {
        // PDF rendering needs the model and context, unlike HTML rendering, which works from the
        // stored pack alone.
        val ws = loadWorkspace(tenantId)
        val model = ws.financialModel
            ?: commercialEngine.buildFinancialModel(tenantId, ws.context, ws.currentAnalysis)
        return commercialEngine.renderBoardPackPdf(tenantId, packId, ws.context, model, ws.currentAnalysis)
    }

    fun getKnowledgeCatalog(forceRefresh: Boolean = false): CalderKnowledgeService.CalderKnowledgeCatalogDto {
        return commercialEngine.knowledgeService.catalog(forceRefresh)
    }

    fun consultCalder(tenantId: String, question: String): CalderConsultationResponseDto {
        val ws = loadWorkspace(tenantId)
        val model = ws.financialModel
            ?: commercialEngine.buildFinancialModel(tenantId, ws.context, ws.currentAnalysis)
        return commercialEngine.consultCalder(
            tenantId,
            ws.context,
            model,
            ws.currentAnalysis,
            question,
            ws.xeroConnection,
        )
    }

    fun getXeroConnectionState(tenantId: String): CalderXeroConnectionStateDto {
        return xeroIntegration.getConnectionState(tenantId)
    }

    fun startXeroOAuth(
        tenantId: String,
        accountId: String,
        request: CalderXeroOAuthStartRequestDto = CalderXeroOAuthStartRequestDto(),
    ): CalderXeroOAuthStartResponseDto {
        return xeroIntegration.startOAuthConnection(tenantId, accountId, request)
    }

    fun completeXeroOAuthCallback(
        tenantId: String,
        accountId: String,
        request: CalderXeroOAuthCallbackRequestDto,
    ): CalderWorkspaceDto {
        xeroIntegration.completeOAuthCallback(tenantId, accountId, request)
        // Loaded after the callback completes, so the returned workspace includes the new
        // connection state.
        return loadWorkspace(tenantId)
    }

    fun selectXeroOrganisation(
        tenantId: String,
        accountId: String,
        request: CalderXeroSelectOrganisationRequestDto,
    ): CalderWorkspaceDto {
        xeroIntegration.selectOrganisation(tenantId, accountId, request.xeroTenantId)
        return loadWorkspace(tenantId)
    }

    fun syncXeroNow(
        tenantId: String,
        accountId: String,
        request: CalderXeroSyncRequestDto = CalderXeroSyncRequestDto(),
    ): CalderWorkspaceDto {
        val syncState = xeroIntegration.syncNow(tenantId, accountId, request)
        val ws = loadWorkspace(tenantId)
        // Only when a refresh is requested are the context and ledger re-persisted and a new
        // analysis saved. The workspace is then loaded again because the one read above predates
        // that analysis.
        if (request.refreshForecastAndAnalysis) {
            persistContextRow(tenantId, ws.context)
            syncLedgerRows(tenantId, ws.context)
            // A selected Xero organisation name takes precedence over the context's company name
            // in the analysis title.
            val orgName = syncState.selectedOrganisation?.name ?: ws.context.companyName
            runAndSaveAnalysis(
                tenantId,
                accountId,
                CalderSaveAnalysisRequestDto(
                    "$orgName \u00b7 ${ws.context.asOfPeriod} Xero Synced CFO Forecast",
                    "What changed since our last Xero sync?",
                    ws.context,
                ),
            )
            return loadWorkspace(tenantId)
        }
        // Without a refresh this returns the workspace read right after the sync, with nothing
        // further written.
        return ws
    }

    fun refreshXeroToken(tenantId: String, accountId: String): CalderXeroConnectionStateDto {
        return xeroIntegration.refreshAccessToken(tenantId, accountId)
    }

    fun refreshForecastFromXero(
        tenantId: String,
        accountId: String,
        request: CalderXeroRefreshForecastRequestDto = CalderXeroRefreshForecastRequestDto(),
    ): CalderWorkspaceDto {
        // The context and ledger rows are always re-persisted, even when no saved analysis is
        // refreshed.
        val ws = loadWorkspace(tenantId)
        persistContextRow(tenantId, ws.context)
        syncLedgerRows(tenantId, ws.context)
        if (request.refreshSavedAnalysis) {
            val orgName = ws.xeroConnection?.selectedOrganisation?.name ?: ws.context.companyName
            // A blank analysisTitle is treated as absent and replaced by a generated title.
            val title = request.analysisTitle?.takeIf { it.isNotBlank() }
                ?: "$orgName \u00b7 ${ws.context.asOfPeriod} Refreshed CFO Forecast"
            runAndSaveAnalysis(
                tenantId,
                accountId,
                CalderSaveAnalysisRequestDto(title, "What changed since our last Xero sync?", ws.context),
            )
        }
        return loadWorkspace(tenantId)
    }

    fun configureXeroSchedule(
        tenantId: String,
        accountId: String,
        request: CalderXeroScheduleConfigRequestDto,
    ): CalderXeroConnectionStateDto {
        return xeroIntegration.configureAutoSyncSchedule(tenantId, accountId, request)
    }

    fun disconnectXero(tenantId: String, accountId: String): CalderWorkspaceDto {
        xeroIntegration.disconnect(tenantId, accountId)
        return loadWorkspace(tenantId)
    }

    fun saveContext(
        tenantId: String,
        accountId: String,
        input: CalderFinancialContextDto,
    ): CalderWorkspaceDto {
        // Rejects a blank tenant before anything is written.
        require(tenantId.isNotBlank()) { "tenantId is required" }
        // The context is sanitized before anything is stored, so persistence, ledger rows and the
        // report all use the same normalized values.
        val sanitized = sanitizeContext(input)
        persistContextRow(tenantId, sanitized)
        syncLedgerRows(tenantId, sanitized)
        // The report is computed here without a focus question. Nothing is returned from it; the
        // reloaded workspace is what the caller receives.
        computeAnalysisReport(tenantId, sanitized, null, true)
        return loadWorkspace(tenantId)
    }

    fun runAndSaveAnalysis(
        tenantId: String,
        accountId: String,
        request: CalderSaveAnalysisRequestDto,
    ): CalderAnalysisSnapshotDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        // Use the supplied context, else the saved one, else a fresh default context.
        val context = request.context?.let {
            val sanitized = sanitizeContext(it)
            persistContextRow(tenantId, sanitized)
            syncLedgerRows(tenantId, sanitized)
            sanitized
        } ?: loadSavedContext(tenantId) ?: run {
            val defaultCtx = sanitizeContext(CalderFinancialContextDto())
            persistContextRow(tenantId, defaultCtx)
            syncLedgerRows(tenantId, defaultCtx)
            defaultCtx
        }
        // A blank or whitespace-only focus question becomes null, the same as passing none.
        val focusQuestion = request.focusQuestion?.trim()?.takeIf { it.isNotEmpty() }
        val report = computeAnalysisReport(tenantId, context, focusQuestion, true)
        val now = Instant.now().toString()
        // The ID is 15 prefix characters plus the first 12 characters of a random UUID. Those 12
        // are 8 hex digits, a hyphen and 3 more hex digits.
        val analysisId = "calder-analysis-" + UUID.randomUUID().toString().take(12)
        // For a company named " Acme " and period "2024-06", the default title is "Acme: 2024-06
        // CFO Forecast & Runway Review". A blank company name drops the "Name: " prefix.
        val defaultTitle = buildString {
            if (context.companyName.isNotBlank()) {
                append(context.companyName.trim())
                append(": ")
            }
            append("${context.asOfPeriod} CFO Forecast & Runway Review")
        }
        // A blank title after trimming falls back to the default title.
        val title = request.title?.trim()?.takeIf { it.isNotEmpty() } ?: defaultTitle
        val snapshot = CalderAnalysisSnapshotDto(analysisId, tenantId, title, accountId, now, context, report)
        // The snapshot is encoded once and stored as JSON. The same object that was stored is the
        // one returned.
        val encodedSnapshot = json.encodeToString(CalderAnalysisSnapshotDto.serializer(), snapshot)
        db.withConnection { conn -> storeAnalysisSnapshot(tenantId, now, encodedSnapshot, analysisId, conn) }
        return snapshot
    }
}
