/*
 * Turns a tenant's financial figures into a complete CFO workspace: cash and monthly revenue and
 * cost figures, key metrics, a 12-month compounded cash forecast, fixed what-if scenarios, runway
 * options and ranked recommendations. The figures come from a saved context stored as a
 * company_fact row. The actuals of the latest imported period replace them when imported rows
 * exist, and the selected Xero organisation's name fills a blank company name. Each saved context
 * is also mirrored into finance_import_row as eight ledger rows, and saved analyses are stored as
 * JSON snapshots in commercial_decision. Most write operations hand off to the commercial engine
 * or the Xero integration and then call loadWorkspace again, so callers get state rebuilt from
 * storage.
 */
package app.host.commercial

import app.host.commercial.FinanceImportService.StoredRow
import app.host.executive.FinancialCashFlowProjection
import app.host.executive.FinancialRunwayCriterionOptions
import app.host.persistence.CommercialRepository
import app.host.persistence.CompanyFactRepository
import app.host.persistence.Database
import app.host.persistence.Dialect
import app.shared.domain.TenantContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.math.BigDecimal
import java.math.RoundingMode
import java.sql.Connection
import java.time.Instant
import java.time.YearMonth
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max

/**
 * The constructor defaults build the whole dependency graph from one Database. Later defaults use
 * earlier parameters, so their order matters if any default is changed. commercialEngine and
 * xeroIntegration are public, so other code can share the same instances.
 */
class CalderPortalService(
    private val db: Database,
    private val commercialRepo: CommercialRepository = CommercialRepository(db),
    private val companyFactRepo: CompanyFactRepository = CompanyFactRepository(db),
    private val companyReality: CompanyRealityFinanceService = CompanyRealityFinanceService(companyFactRepo, commercialRepo),
    private val financeImports: FinanceImportService = FinanceImportService(db, commercialRepo, companyReality),
    private val baselineAnalysis: CalderBaselineAnalysisService = CalderBaselineAnalysisService(financeImports, companyReality),
    val commercialEngine: CalderCommercialEngine = CalderCommercialEngine(db, commercialRepo),
    val xeroIntegration: CalderXeroIntegrationService = CalderXeroIntegrationService(db, commercialRepo, commercialEngine),
) {
    /**
     * Assembles the full workspace in a fixed order. It loads the saved context, falls back to the
     * Xero organisation name, overlays imported actuals, computes the report, then builds the
     * model and the lists that depend on that effective context. Every call recomputes the whole
     * report, so each method below that reloads the workspace pays that cost.
     */
    fun loadWorkspace(tenantId: String): CalderWorkspaceDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        // Null when no context fact exists or its JSON fails to decode. Either way the defaults of
        // CalderFinancialContextDto are used.
        val savedContext = loadSavedContext(tenantId)
        val xeroState = xeroIntegration.getConnectionState(tenantId)
        // The organisation name is used only when the context's own company name is blank, so a
        // name the user typed is never replaced here.
        val baseContext = (savedContext ?: CalderFinancialContextDto()).let { ctx ->
            if (ctx.companyName.isBlank() && xeroState.selectedOrganisation != null) {
                ctx.copy(companyName = xeroState.selectedOrganisation.name)
            } else {
                ctx
            }
        }
        // The report is computed from this overlaid context, not from the stored one. A tenant
        // with imported rows therefore sees figures from their latest imported period even when a
        // manual context was saved.
        val effectiveContext = overlayImportedActualsOntoContext(tenantId, baseContext)
        val report = computeAnalysisReport(
            tenantId = tenantId,
            context = effectiveContext,
            focusQuestion = null,
            persistFacts = savedContext != null || xeroState.syncedRecordCount > 0,
        )
        val model = commercialEngine.buildFinancialModel(tenantId, effectiveContext, report)
        val imports = commercialEngine.listImportHistory(tenantId)
        val activeRows = commercialEngine.listActiveImportedRows(tenantId)
        val scenarios = commercialEngine.listScenarios(tenantId, effectiveContext, model)
        val boardPacks = commercialEngine.listBoardPacks(tenantId)
        val knowledge = commercialEngine.knowledgeService.catalog()
        val analysisHistory = listSnapshots(tenantId)
        // The snapshot list is ordered newest first, so this loads the full body of the most
        // recent saved analysis, or null when there are none.
        val selectedAnalysis = analysisHistory.firstOrNull()?.let { loadSnapshot(tenantId, it.analysisId) }
        // hasSavedContext is true when there is a stored context, any active imported row or a
        // Xero connection, so it is broader than its name suggests.
        return CalderWorkspaceDto(
            tenantId,
            savedContext != null || activeRows.isNotEmpty() || xeroState.connected,
            effectiveContext,
            report,
            analysisHistory,
            selectedAnalysis,
            model,
            imports,
            activeRows,
            scenarios,
            boardPacks,
            knowledge,
            xeroState,
        )
    }

    // Replaces the context's cash and monthly figures with the actuals of the latest imported period.
    private fun overlayImportedActualsOntoContext(
        tenantId: String,
        base: CalderFinancialContextDto,
    ): CalderFinancialContextDto {
        // The engine is queried for these rows again in loadWorkspace; this call only shapes the
        // context.
        val importedRows = commercialEngine.listActiveImportedRows(tenantId)
        if (importedRows.isEmpty()) return base
        // Only rows of the greatest period value are kept. Actuals from earlier periods play no
        // part in the overlay.
        val latestPeriod = importedRows.maxOfOrNull { it.period } ?: base.asOfPeriod
        val rows = importedRows.filter { it.period == latestPeriod }

        // Signed amounts are netted within a classification first, so reversals and credit notes
        // reduce the figure; the absolute value of the net total is then used.
        fun sumAbs(classification: String): Double =
            abs(rows.filter { it.classification == classification }.sumOf { it.amount })

        // Example: REVENUE_RECURRING rows of +1000 and -200 net to 800, so recurring becomes 800.
        // A net of -300 would also give 300, because the absolute value is taken after netting.
        val recurring = sumAbs("REVENUE_RECURRING")
        val services = sumAbs("REVENUE_SERVICES")
        val directCosts = sumAbs("DIRECT_COST_COGS")
        val payroll = sumAbs("OPEX_PAYROLL")
        val cloudSoftware = sumAbs("OPEX_CLOUD_SOFTWARE")
        val salesMarketing = sumAbs("OPEX_SALES_MARKETING")
        val generalAdmin = sumAbs("OPEX_GENERAL_ADMIN")
        // Cash comes from the last CASH_BALANCE row of the period, else from the last non-null
        // running balance. If neither exists, the base cash on hand is kept.
        val cash = rows.lastOrNull { it.classification == "CASH_BALANCE" }?.amount
            ?: rows.mapNotNull { it.runningBalance }.lastOrNull()
        // Each sumAbs result is zero or more, so this is true when at least one category is
        // non-zero. A period holding only cash rows leaves every monthly figure from the base
        // context untouched.
        val hasRevenueOrOpexRows =
            recurring + services + directCosts + payroll + cloudSoftware + salesMarketing + generalAdmin > 0.0

        // The currency is taken from the first row of the period if it is non-blank. The period
        // always moves to the imported one, even when only cash changed.
        return base.copy(
            currency = rows.firstOrNull()?.currency?.takeIf { it.isNotBlank() } ?: base.currency,
            asOfPeriod = latestPeriod,
            cashOnHand = cash?.let { round2(it) } ?: base.cashOnHand,
            monthlyRecurringRevenue = if (hasRevenueOrOpexRows) {
                round2(recurring)
            } else {
                base.monthlyRecurringRevenue
            },
            monthlyServicesRevenue = if (hasRevenueOrOpexRows) {
                round2(services)
            } else {
                base.monthlyServicesRevenue
            },
            monthlyDirectCosts = if (hasRevenueOrOpexRows) {
                round2(directCosts)
            } else {
                base.monthlyDirectCosts
            },
            monthlyPayrollOpex = if (hasRevenueOrOpexRows) {
                round2(payroll)
            } else {
                base.monthlyPayrollOpex
            },
            monthlyCloudAndSoftwareOpex = if (hasRevenueOrOpexRows) {
                round2(cloudSoftware)
            } else {
                base.monthlyCloudAndSoftwareOpex
            },
            monthlySalesAndMarketingOpex = if (hasRevenueOrOpexRows) {
                round2(salesMarketing)
            } else {
                base.monthlySalesAndMarketingOpex
            },
            monthlyGeneralAndAdminOpex = if (hasRevenueOrOpexRows) {
                round2(generalAdmin)
            } else {
                base.monthlyGeneralAndAdminOpex
            },
        )
    }

    /**
     * Preview goes straight to the engine and does not reload the workspace.
     */
    fun previewImport(tenantId: String, request: CalderImportPreviewRequest): CalderImportPreviewResponse =
        commercialEngine.previewImport(tenantId, request)

    /**
     * The import is committed first so that the reloaded workspace already overlays the new rows.
     */
    fun commitImport(tenantId: String, accountId: String, request: CalderImportPreviewRequest): CalderWorkspaceDto {
        commercialEngine.commitImport(tenantId, accountId, request)
        return loadWorkspace(tenantId)
    }

    fun addManualAdjustment(tenantId: String, accountId: String, request: CalderManualAdjustmentRequest): CalderWorkspaceDto {
        commercialEngine.addManualAdjustment(tenantId, accountId, request)
        return loadWorkspace(tenantId)
    }

    /**
     * The default reason is recorded when the caller gives none.
     */
    fun reverseImport(tenantId: String, accountId: String, importId: String, reason: String = "Reversed by CFO operator"): CalderWorkspaceDto {
        commercialEngine.reverseImport(tenantId, accountId, importId, reason)
        return loadWorkspace(tenantId)
    }

    /**
     * ignoreUnknownKeys lets stored JSON carrying fields these DTOs lack still decode. Missing
     * fields fall back to the DTO defaults. encodeDefaults writes every field, so stored rows hold
     * complete values. The property is initialised at construction, before any method can use it.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
    }

    fun listImportHistory(tenantId: String): List<CalderImportHistoryItemDto> {
        return commercialEngine.listImportHistory(tenantId)
    }

    fun saveScenario(
        tenantId: String,
        accountId: String,
        request: CalderScenarioSaveRequestDto,
    ): CalderScenarioDto {
        // Loading the workspace first means the scenario is built against the effective, overlaid
        // context and the freshly computed report.
        val ws = loadWorkspace(tenantId)
        // Build the model on demand when the workspace has none cached.
        val model = ws.financialModel
            ?: commercialEngine.buildFinancialModel(tenantId, ws.context, ws.currentAnalysis)
        // The model is rebuilt only when the workspace carries none; the same pattern repeats in
        // the methods below.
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

    /**
     * Deletion happens before the reload, so the returned list no longer contains the removed
     * scenario.
     */
    fun deleteScenario(tenantId: String, scenarioId: String): List<CalderScenarioDto> {
        commercialEngine.deleteScenario(tenantId, scenarioId)
        val ws = loadWorkspace(tenantId)
        return ws.interactiveScenarios
    }

    fun generateBoardPack(
        tenantId: String,
        accountId: String,
        request: CalderBoardPackGenerateRequest,
    ): CalderBoardPackSummaryDto {
        // Board pack generation needs the current context, model, analysis and Xero state, so the
        // whole workspace is rebuilt first.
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

    /**
     * Regeneration passes fresh workspace data with the existing packId, so the pack reflects
     * current figures rather than those it was first built from.
     */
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

    /**
     * HTML rendering needs only the stored pack, while PDF rendering below also takes the current
     * context, model and analysis.
     */
    fun renderBoardPackHtml(tenantId: String, packId: String): String? {
        return commercialEngine.renderBoardPackHtml(tenantId, packId)
    }

    fun renderBoardPackPdf(tenantId: String, packId: String): ByteArray? {
        val ws = loadWorkspace(tenantId)
        val model = ws.financialModel
            ?: commercialEngine.buildFinancialModel(tenantId, ws.context, ws.currentAnalysis)
        return commercialEngine.renderBoardPackPdf(tenantId, packId, ws.context, model, ws.currentAnalysis)
    }

    /**
     * forceRefresh is passed through to the knowledge catalog; by default a previously loaded
     * catalog may be returned.
     */
    fun getKnowledgeCatalog(forceRefresh: Boolean = false): CalderKnowledgeService.CalderKnowledgeCatalogDto {
        return commercialEngine.knowledgeService.catalog(forceRefresh)
    }

    /**
     * The consultation is answered against a freshly rebuilt workspace, including the Xero
     * connection state.
     */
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
        // The sync runs before the workspace is loaded, so the overlay already sees any newly
        // synced rows.
        val syncState = xeroIntegration.syncNow(tenantId, accountId, request)
        val ws = loadWorkspace(tenantId)
        // Without refreshForecastAndAnalysis, the reloaded workspace is returned and nothing is
        // persisted by this method.
        if (request.refreshForecastAndAnalysis) {
            // This writes the effective context, including any overlaid actuals, as the tenant's
            // saved context and mirrors it into the ledger.
            persistContextRow(tenantId, ws.context)
            syncLedgerRows(tenantId, ws.context)
            val orgName = syncState.selectedOrganisation?.name ?: ws.context.companyName
            // runAndSaveAnalysis receives a non-null context, so it sanitises, persists and syncs
            // that context again before it computes and stores the snapshot.
            runAndSaveAnalysis(
                tenantId,
                accountId,
                CalderSaveAnalysisRequestDto(
                    "$orgName \u00b7 ${ws.context.asOfPeriod} Xero Synced CFO Forecast",
                    "What changed since our last Xero sync?",
                    ws.context,
                ),
            )
            // The workspace is reloaded once more so the new snapshot appears as the latest
            // analysis.
            return loadWorkspace(tenantId)
        }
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
        // Unlike syncXeroNow, no sync runs here. The current effective context is persisted and
        // mirrored, and the analysis is saved only when requested.
        val ws = loadWorkspace(tenantId)
        persistContextRow(tenantId, ws.context)
        syncLedgerRows(tenantId, ws.context)
        if (request.refreshSavedAnalysis) {
            val orgName = ws.xeroConnection?.selectedOrganisation?.name ?: ws.context.companyName
            // A blank or missing title falls back to the organisation name, or the company name,
            // followed by the period.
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

    /**
     * Schedule settings go straight to the integration; no workspace reload happens.
     */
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

    /**
     * The input is sanitised before anything is stored, so negative amounts, out-of-range rates
     * and bad currencies never reach the fact row or the ledger.
     */
    fun saveContext(
        tenantId: String,
        accountId: String,
        input: CalderFinancialContextDto,
    ): CalderWorkspaceDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        val sanitized = sanitizeContext(input)
        persistContextRow(tenantId, sanitized)
        syncLedgerRows(tenantId, sanitized)
        // The returned report is discarded. The call runs with persistFacts set to true, and
        // loadWorkspace then computes the report that is returned.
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
        // Whitespace-only questions become null, so the report then carries no focus answer.
        val focusQuestion = request.focusQuestion?.trim()?.takeIf { it.isNotEmpty() }
        val report = computeAnalysisReport(tenantId, context, focusQuestion, true)
        val now = Instant.now().toString()
        // The id is "calder-analysis-" plus the first 12 characters of a random UUID string, which
        // is eight hex digits, a dash and three more.
        val analysisId = "calder-analysis-" + UUID.randomUUID().toString().take(12)
        // With a blank company name, the default title starts directly with the period and has no
        // leading separator.
        val defaultTitle = buildString {
            if (context.companyName.isNotBlank()) {
                append(context.companyName.trim())
                append(": ")
            }
            append("${context.asOfPeriod} CFO Forecast & Runway Review")
        }
        val title = request.title?.trim()?.takeIf { it.isNotEmpty() } ?: defaultTitle
        val snapshot = CalderAnalysisSnapshotDto(analysisId, tenantId, title, accountId, now, context, report)
        val encodedSnapshot = json.encodeToString(CalderAnalysisSnapshotDto.serializer(), snapshot)
        // The snapshot is serialised whole, with its context and report, so a later load shows the
        // figures exactly as computed now, not the current ones.
        db.withConnection { conn -> saveAnalysisRow(tenantId, now, encodedSnapshot, analysisId, conn) }
        return snapshot
    }

    /**
     * Returns null when no row matches or when the stored JSON cannot be decoded.
     */
    fun loadSnapshot(tenantId: String, analysisId: String): CalderAnalysisSnapshotDto? {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        require(analysisId.isNotBlank()) { "analysisId is required" }
        return db.withConnection { conn ->
            loadSnapshotRow(tenantId, analysisId, conn)
        }
    }

    /**
     * Returns at most the 25 most recent summaries. They are built from stored snapshot JSON, so
     * no report is recomputed.
     */
    fun listSnapshots(tenantId: String): List<CalderAnalysisSnapshotSummaryDto> {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        // T-SQL has no LIMIT, so the hosted dialect uses TOP 25 and every other dialect uses LIMIT
        // 25. The instance id is a compile-time constant, so inlining it adds no runtime input to
        // the SQL.
        val sql = when (db.hostDialect) {
            Dialect.HOSTED_TSQL -> """
                SELECT TOP 25 decision_json FROM commercial_decision
                WHERE tenant_id = ? AND executive_instance_id = '$CALDER_EXECUTIVE_INSTANCE_ID'
                ORDER BY decided_at DESC
            """.trimIndent()
            else -> """
                SELECT decision_json FROM commercial_decision
                WHERE tenant_id = ? AND executive_instance_id = '$CALDER_EXECUTIVE_INSTANCE_ID'
                ORDER BY decided_at DESC
                LIMIT 25
            """.trimIndent()
        }
        return db.withConnection { conn ->
            listSnapshotRows(sql, tenantId, conn)
        }
    }

    /**
     * Builds a prompt that grounds CALDER's answer in the tenant's current financial figures,
     * forecast, recommendations and knowledge citations, followed by the user's request.
     */
    fun buildConversationGroundingPrompt(tenantId: String, userPrompt: String): String {
        // The prompt is built from the same effective workspace the user sees, so its numbers
        // match the portal.
        val workspace = loadWorkspace(tenantId)
        val ctx = workspace.context
        val metrics = workspace.currentAnalysis.metrics
        val recommendations = workspace.currentAnalysis.recommendations.take(3)
        // Index 5 is the sixth forecast month. It is null only if the forecast holds fewer than
        // six entries.
        val forecastMonth6 = workspace.currentAnalysis.cashFlowForecast12m.getOrNull(5)
        val forecastMonth12 = workspace.currentAnalysis.cashFlowForecast12m.lastOrNull()

        // A null linear runway means no net burn, so the text states cash-flow positive rather
        // than a month count.
        val runwayStr = if (metrics.runwayMonthsLinear != null) "${round2(metrics.runwayMonthsLinear!!).toString()} months (linear)" else "Cash-flow positive (infinite linear runway)"
        // A null compounded runway means cash never reached zero within the 12 forecast months.
        val compoundedRunwayStr = if (metrics.runwayMonthsCompounded != null) "${metrics.runwayMonthsCompounded.toString()} months (compounded forecast)" else "Exceeds 12-month forecast window"

        // The consultation rebuilds the workspace a second time. Its knowledge citations and
        // data-quality warnings are copied into the prompt below.
        val consultation = consultCalder(tenantId, userPrompt)

        val sb = StringBuilder()
        sb.appendLine("TENANT FINANCIAL REALITY (CALDER CFO LEDGER, TENANT $tenantId):")
        sb.appendLine("- As-of period: ${ctx.asOfPeriod} | Currency: ${ctx.currency} | Saved context: ${if (workspace.hasSavedContext) "YES" else "DEFAULT BASELINE"}")
        // With no financial model, the basis reads as MANUAL_CONTEXT and ledger-verified cash
        // reads as false.
        val primaryBasis = workspace.financialModel?.primaryBasis ?: "MANUAL_CONTEXT"
        sb.appendLine("- Primary basis: ${primaryBasis} | Cash verified from ledger: ${workspace.financialModel?.cashVerifiedFromLedger ?: false}")
        if (ctx.companyName.isNotBlank()) {
            sb.appendLine("- Company: ${ctx.companyName}")
        }
        sb.appendLine("- Cash on hand: ${ctx.currency} ${formatNumber(metrics.cashOnHand)}")
        sb.appendLine("- Monthly revenue: ${ctx.currency} ${formatNumber(metrics.totalMonthlyRevenue)} (MRR: ${formatNumber(ctx.monthlyRecurringRevenue)}, Services: ${formatNumber(ctx.monthlyServicesRevenue)}, ARR run-rate: ${formatNumber(metrics.arrRunRate)})")
        sb.appendLine("- Direct costs / COGS: ${ctx.currency} ${formatNumber(metrics.monthlyDirectCosts)} | Gross profit: ${ctx.currency} ${formatNumber(metrics.grossProfitMonthly)} (${metrics.grossMarginPct}% gross margin)")
        sb.appendLine("- Operating expenses (OpEx): ${ctx.currency} ${formatNumber(metrics.totalMonthlyOpex)} (Payroll: ${formatNumber(ctx.monthlyPayrollOpex)}, Cloud/SW: ${formatNumber(ctx.monthlyCloudAndSoftwareOpex)}, S&M: ${formatNumber(ctx.monthlySalesAndMarketingOpex)}, G&A: ${formatNumber(ctx.monthlyGeneralAndAdminOpex)})")
        sb.appendLine("- Net monthly burn: ${ctx.currency} ${formatNumber(metrics.netMonthlyBurn)} | Net monthly surplus: ${ctx.currency} ${formatNumber(metrics.netMonthlySurplus)}")
        sb.appendLine("- Runway: $runwayStr | Forecast runway: $compoundedRunwayStr | Target runway: ${metrics.targetRunwayMonths} months | Break-even period: ${metrics.breakEvenPeriod ?: "beyond 12m"}")

        if (ctx.plannedHiringMonthlyCost > 0.0) {
            sb.appendLine("- Planned incremental hiring spend under review: ${ctx.currency} ${formatNumber(ctx.plannedHiringMonthlyCost)}/mo")
        }

        // The forecast lines are written only when both the sixth and the last month exist.
        if (forecastMonth6 != null && forecastMonth12 != null) {
            sb.appendLine("- 12-Month Forecast (assuming ${ctx.monthlyRevenueGrowthRatePct}% MoM revenue growth, ${ctx.monthlyOpexGrowthRatePct}% MoM OpEx growth):")
            sb.appendLine("  * Month 6 (${forecastMonth6.period}): Revenue ${ctx.currency} ${formatNumber(forecastMonth6.projectedRevenue)}, Net flow ${ctx.currency} ${formatNumber(forecastMonth6.netCashFlow)}, Ending cash ${ctx.currency} ${formatNumber(forecastMonth6.endingCash)}")
            sb.appendLine("  * Month 12 (${forecastMonth12.period}): Revenue ${ctx.currency} ${formatNumber(forecastMonth12.projectedRevenue)}, Net flow ${ctx.currency} ${formatNumber(forecastMonth12.netCashFlow)}, Ending cash ${ctx.currency} ${formatNumber(forecastMonth12.endingCash)}")
        }

        sb.appendLine("- Priority CFO Recommendations:")
        // Only the first three recommendations are listed, numbered from 1 with their priority
        // tag.
        for ((idx, rec) in recommendations.withIndex()) {
            sb.appendLine("  ${idx + 1}. [${rec.priority}] ${rec.title}: ${rec.summary} (${rec.quantifiedImpact})")
        }

        sb.appendLine("- Canonical CALDER Knowledge Citations to Include:")
        for (c in consultation.knowledgeCitations) {
            sb.appendLine("  * ${c.citationTag}: ${c.title} (${c.excerpt})")
        }

        // The warnings section is left out entirely when the consultation reports none.
        if (consultation.dataQualityAndInconsistencies.isNotEmpty()) {
            sb.appendLine("- Data-Quality & Reconciliation Warnings:")
            for (warn in consultation.dataQualityAndInconsistencies) {
                sb.appendLine("  * $warn")
            }
        }

        if (ctx.notes.isNotBlank()) {
            sb.appendLine("- Founder/CFO context notes: ${ctx.notes}")
        }
        sb.appendLine()
        sb.appendLine("INSTRUCTIONS FOR CALDER:")
        sb.appendLine("Respond directly as CALDER, COLTER's AI Chief Financial Officer. Ground your answer in the exact numbers above, separate deterministic findings from AI CFO judgement, and cite the relevant [CALDER-KB-... v1.0.0] knowledge tags. Never respond as a generic chatbot.")
        sb.appendLine()
        sb.appendLine("Customer request: $userPrompt")

        return sb.toString()
    }

    /**
     * Returns the consultation's own markdown answer, which comes from the same computed figures
     * without any free-text generation step.
     */
    fun buildDeterministicFallbackResponse(tenantId: String, userPrompt: String): String {
        val consultation = consultCalder(tenantId, userPrompt)
        return consultation.answerMarkdown
    }

    private fun loadSavedContext(tenantId: String): CalderFinancialContextDto? =
        db.withConnection { conn -> loadSavedContextRow(tenantId, conn) }

    /**
     * The stored copy is stamped with the current time as updatedAt. The caller's context object
     * is left unchanged.
     */
    private fun persistContextRow(tenantId: String, context: CalderFinancialContextDto) {
        val now = Instant.now().toString()
        val updated = context.copy(updatedAt = now)
        // The fact id depends only on the tenant, so each tenant has at most one context fact and
        // each save replaces it.
        val factId = contextFactId(tenantId)
        val encoded = json.encodeToString(CalderFinancialContextDto.serializer(), updated)
        db.withConnection { conn ->
            persistContextRow(now, encoded, factId, tenantId, conn)
        }
    }

    /**
     * Writes the context into the ledger as StoredRow entries under the
     * `calder-portal:{tenantId}` import id.
     */
    private fun syncLedgerRows(tenantId: String, context: CalderFinancialContextDto) {
        // All eight rows share one import id per tenant, so each sync replaces the previous mirror
        // instead of adding to it.
        val rows = buildStoredRowsFromContext(context)
        val now = Instant.now().toString()
        val importId = "calder-portal:$tenantId"
        db.withConnection { conn ->
            syncLedgerRows(rows, tenantId, importId, now, conn)
        }
    }

    private fun buildStoredRowsFromContext(context: CalderFinancialContextDto): List<StoredRow> {
        // An unparseable period falls back to a fixed default month, so the rows and their
        // sourceRefs always carry a valid year-month.
        val period = parseYearMonthOrDefault(context.asOfPeriod).toString()
        val date = "$period-01"
        val now = Instant.now().toString()
        val rows = mutableListOf<StoredRow>()

        // The cash balance is stored as a BALANCE record, and the seven monthly figures follow as
        // TRANSACTION rows numbered 2 to 8. Amounts are written with two decimals, rounded
        // half-up, as plain strings; for example 12500.0 becomes "12500.00".
        rows += StoredRow(
            recordType = "BALANCE",
            date = date,
            period = period,
            account = "Operating Cash",
            category = "cash",
            description = "Opening cash on hand ($period)",
            amount = BigDecimal.valueOf(context.cashOnHand).setScale(2, RoundingMode.HALF_UP).toPlainString(),
            currency = context.currency,
            sourceRef = "calder:$period:cash-balance",
            lineNumber = 1,
            threats = emptyList(),
            importedAt = now,
        )
        // Every sourceRef is built from the period plus a fixed suffix. Re-saving the same period
        // therefore produces the same keys, which syncLedgerRows matches on.
        rows += StoredRow(
            recordType = "TRANSACTION",
            date = date,
            period = period,
            account = "Revenue",
            category = "revenue-subscription",
            description = "Monthly recurring subscription revenue",
            amount = BigDecimal.valueOf(context.monthlyRecurringRevenue).setScale(2, RoundingMode.HALF_UP).toPlainString(),
            currency = context.currency,
            sourceRef = "calder:$period:revenue-mrr",
            lineNumber = 2,
            threats = emptyList(),
            importedAt = now,
        )
        rows += StoredRow(
            recordType = "TRANSACTION",
            date = date,
            period = period,
            account = "Revenue",
            category = "revenue-services",
            description = "Monthly implementation & advisory services revenue",
            amount = BigDecimal.valueOf(context.monthlyServicesRevenue).setScale(2, RoundingMode.HALF_UP).toPlainString(),
            currency = context.currency,
            sourceRef = "calder:$period:revenue-services",
            lineNumber = 3,
            threats = emptyList(),
            importedAt = now,
        )
        rows += StoredRow(
            recordType = "TRANSACTION",
            date = date,
            period = period,
            account = "Direct Costs",
            category = "direct-cost-hosting",
            description = "Direct hosting, inference & delivery COGS",
            amount = BigDecimal.valueOf(context.monthlyDirectCosts).setScale(2, RoundingMode.HALF_UP).toPlainString(),
            currency = context.currency,
            sourceRef = "calder:$period:direct-cost",
            lineNumber = 4,
            threats = emptyList(),
            importedAt = now,
        )
        rows += StoredRow(
            recordType = "TRANSACTION",
            date = date,
            period = period,
            account = "Operating Expenses",
            category = "opex-payroll",
            description = "Monthly payroll & contractor compensation",
            amount = BigDecimal.valueOf(context.monthlyPayrollOpex).setScale(2, RoundingMode.HALF_UP).toPlainString(),
            currency = context.currency,
            sourceRef = "calder:$period:opex-payroll",
            lineNumber = 5,
            threats = emptyList(),
            importedAt = now,
        )
        rows += StoredRow(
            recordType = "TRANSACTION",
            date = date,
            period = period,
            account = "Operating Expenses",
            category = "opex-cloud-software",
            description = "Cloud infrastructure & SaaS tooling",
            amount = BigDecimal.valueOf(context.monthlyCloudAndSoftwareOpex).setScale(2, RoundingMode.HALF_UP).toPlainString(),
            currency = context.currency,
            sourceRef = "calder:$period:opex-cloud",
            lineNumber = 6,
            threats = emptyList(),
            importedAt = now,
        )
        rows += StoredRow(
            recordType = "TRANSACTION",
            date = date,
            period = period,
            account = "Operating Expenses",
            category = "opex-sales-marketing",
            description = "Sales, marketing & customer acquisition",
            amount = BigDecimal.valueOf(context.monthlySalesAndMarketingOpex).setScale(2, RoundingMode.HALF_UP).toPlainString(),
            currency = context.currency,
            sourceRef = "calder:$period:opex-sm",
            lineNumber = 7,
            threats = emptyList(),
            importedAt = now,
        )
        rows += StoredRow(
            recordType = "TRANSACTION",
            date = date,
            period = period,
            account = "Operating Expenses",
            category = "opex-general-admin",
            description = "General, legal, accounting & admin",
            amount = BigDecimal.valueOf(context.monthlyGeneralAndAdminOpex).setScale(2, RoundingMode.HALF_UP).toPlainString(),
            currency = context.currency,
            sourceRef = "calder:$period:opex-ga",
            lineNumber = 8,
            threats = emptyList(),
            importedAt = now,
        )
        return rows
    }

    /*
     * Builds the full financial analysis report: key metrics, a 12-month compounded
     * cash-flow forecast, scenario comparisons and runway options from a financial context.
     */
    private fun computeAnalysisReport(tenantId: String, context: CalderFinancialContextDto, focusQuestion: String?, persistFacts: Boolean): CalderAnalysisReportDto {
        // The context is converted into the same eight ledger rows used for syncing, so the
        // baseline analysis checks exactly the figures shown.
        val rows = buildStoredRowsFromContext(context)
        // The unit arguments are BigDecimal.ONE. Whether anything is persisted depends on
        // persistFacts, which callers pass through.
        val baseline = baselineAnalysis.analyzeRows(TenantContext(tenantId, tenantId, "RUNTIME_PROOF"), rows, persistFacts, BigDecimal.ONE)
        // With the default context, revenue is 72000 + 13000 = 85000 and the ARR run-rate is 85000
        // × 12 = 1,020,000.
        val totalMonthlyRevenue = round2(context.monthlyRecurringRevenue + context.monthlyServicesRevenue)
        val arrRunRate = round2(context.monthlyRecurringRevenue * 12.0 + context.monthlyServicesRevenue * 12.0)
        val grossProfit = round2(totalMonthlyRevenue - context.monthlyDirectCosts)
        // The baseline's gross margin is preferred. Only when it gives none is the margin computed
        // here; with defaults that is (85000 − 17000) / 85000 = 80%, or 0 when revenue is zero.
        val grossMarginPct = baseline.grossMarginPercent.decimal()?.toDouble()?.let { round2(it) } ?: (if (totalMonthlyRevenue > 0.0) round2(grossProfit / totalMonthlyRevenue * 100.0) else 0.0)
        // With defaults, OpEx is 64000 + 12500 + 14000 + 7500 = 98000, and total spend with 17000
        // of direct costs is 115000.
        val totalMonthlyOpex = round2(context.monthlyPayrollOpex + context.monthlyCloudAndSoftwareOpex + context.monthlySalesAndMarketingOpex + context.monthlyGeneralAndAdminOpex)
        val totalMonthlySpend = round2(context.monthlyDirectCosts + totalMonthlyOpex)
        // Burn and surplus are each floored at zero, so at most one of them is positive. With
        // defaults, burn is 115000 − 85000 = 30000 and surplus is 0.
        val netBurn = round2(maxOf(0.0, totalMonthlySpend - totalMonthlyRevenue))
        val netSurplus = round2(maxOf(0.0, totalMonthlyRevenue - totalMonthlySpend))
        // The linear projection gets a basis only when cash is positive; otherwise it receives a
        // null basis and the limitation text. The 12-month horizon and unit factors are fixed.
        val linearProjection = FinancialCashFlowProjection.calculate(if (context.cashOnHand > 0.0) FinancialCashFlowProjection.Basis(BigDecimal.valueOf(context.cashOnHand), BigDecimal.valueOf(totalMonthlyRevenue), BigDecimal.valueOf(totalMonthlySpend), 1, context.currency) else null, 12, BigDecimal.ONE, BigDecimal.ONE, if (context.cashOnHand > 0.0) emptyList() else listOf("Positive cash balance required"))
        // If the projection yields no final point, ending cash falls back to cash plus twelve
        // months of the flat net flow. With defaults that is 480000 − 30000 × 12 = 120000.
        val linearEndingCash12m = linearProjection.points.lastOrNull()?.cash?.toDoubleOrNull() ?: round2(context.cashOnHand + (totalMonthlyRevenue - totalMonthlySpend) * 12.0)
        // Linear runway exists only with positive burn. The baseline's runway is preferred;
        // otherwise it is cash divided by burn, which is 480000 / 30000 = 16 with defaults.
        val runwayMonthsLinear = if (netBurn > 0.0) (baseline.runwayMonths.decimal()?.toDouble()?.let { round2(it) } ?: round2(context.cashOnHand / netBurn)) else null
        val startYm = parseYearMonthOrDefault(context.asOfPeriod)
        var runningCash = context.cashOnHand
        var runwayMonths12m: Int? = null
        var breakEvenPeriod: String? = null
        val forecast12m = mutableListOf<CalderCashFlowMonthDto>()
        // Growth rates are percentages per month, so 6.5 becomes a factor of 1.065 and 1.5 becomes
        // 1.015.
        val revGrowthFactor = 1.0 + (context.monthlyRevenueGrowthRatePct / 100.0)
        val opexGrowthFactor = 1.0 + (context.monthlyOpexGrowthRatePct / 100.0)
        // Direct costs in the forecast follow revenue at the current ratio, capped to 0 through
        // 0.95. With zero revenue a ratio of 0.20 is assumed. With defaults, 17000 / 85000 = 0.20.
        val directCostRatio = if (totalMonthlyRevenue > 0.0) (context.monthlyDirectCosts / totalMonthlyRevenue).coerceIn(0.0, 0.95) else 0.20
        for (m in 1..12) {
            val ym = startYm.plusMonths(m.toLong()).toString()
            // Growth compounds from month 1. With defaults, month 1 revenue is 85000 × 1.065 =
            // 90525, direct costs are 18105 and OpEx is 98000 × 1.015 = 99470. The net flow is
            // −27050, which leaves 452950 in cash.
            val projectedRev = round2(totalMonthlyRevenue * Math.pow(revGrowthFactor, m.toDouble()))
            val projectedDirect = round2(projectedRev * directCostRatio)
            val projectedOpex = round2(totalMonthlyOpex * Math.pow(opexGrowthFactor, m.toDouble()))
            val netFlow = round2(projectedRev - projectedDirect - projectedOpex)
            runningCash = round2(runningCash + netFlow)
            // The compounded runway is the first month index whose ending cash is at or below
            // zero. It stays null when cash lasts all twelve months.
            if (runningCash <= 0.0 && runwayMonths12m == null) { runwayMonths12m = m }
            // Break-even is the first month with a net flow of zero or more, even if cash runs out
            // in a later month.
            if (netFlow >= 0.0 && breakEvenPeriod == null) { breakEvenPeriod = ym }
            // Status checks run in order: depleted first, then surplus, then critical when cash
            // covers less than three months of today's total spend, else burn. With defaults,
            // month 1 holds 452950 against 345000, so it is BURN.
            val status = if (runningCash <= 0.0) "DEPLETED" else if (netFlow >= 0.0) "SURPLUS" else if (runningCash < totalMonthlySpend * 3) "CRITICAL" else "BURN"
            forecast12m.add(CalderCashFlowMonthDto(m, ym, projectedRev, projectedDirect, projectedOpex, netFlow, runningCash, status))
        }
        // No burn counts as 36 months of runway for the gap and health checks.
        val effectiveRunway = runwayMonthsLinear ?: 36.0
        // With defaults the gap is 16 − 18 = −2; a negative value means runway falls short of the
        // target.
        val runwayGapMonths = round2(effectiveRunway - context.targetRunwayMonths)
        val payrollToRevPct = if (totalMonthlyRevenue > 0) round2((context.monthlyPayrollOpex / totalMonthlyRevenue) * 100.0) else 0.0
        val opexToRevPct = if (totalMonthlyRevenue > 0) round2((totalMonthlyOpex / totalMonthlyRevenue) * 100.0) else 0.0
        // Health is STRONG_SURPLUS with no burn, HEALTHY_RUNWAY at or above the target, WATCH_BURN
        // from 9 months, else CRITICAL_RUNWAY. With defaults, 16 months against 18 gives
        // WATCH_BURN.
        val healthStatus = if (netBurn <= 0) "STRONG_SURPLUS" else if (effectiveRunway >= context.targetRunwayMonths) "HEALTHY_RUNWAY" else if (effectiveRunway >= 9.0) "WATCH_BURN" else "CRITICAL_RUNWAY"
        // When no forecast month breaks even but there is no burn today, the as-of period itself
        // is reported as the break-even period.
        val keyMetrics = CalderKeyMetricsDto(context.currency, context.asOfPeriod, round2(context.cashOnHand), totalMonthlyRevenue, arrRunRate, round2(context.monthlyDirectCosts), grossProfit, grossMarginPct, totalMonthlyOpex, netBurn, netSurplus, runwayMonthsLinear, runwayMonths12m, breakEvenPeriod ?: (if (netBurn <= 0.0) context.asOfPeriod else null), context.targetRunwayMonths, runwayGapMonths, payrollToRevPct, opexToRevPct, healthStatus)
        // The discipline case trims only OpEx by 15% and keeps direct costs. With defaults, spend
        // is 17000 + 83300 = 100300, burn is 15300 and runway is about 31.37 months.
        val disciplineSpend = round2(context.monthlyDirectCosts + (totalMonthlyOpex * 0.85))
        val disciplineBurn = round2(maxOf(0.0, disciplineSpend - totalMonthlyRevenue))
        val disciplineRunway = if (disciplineBurn > 0) round2(context.cashOnHand / disciplineBurn) else null
        val disciplineEnd12m = round2(context.cashOnHand + (totalMonthlyRevenue - disciplineSpend) * 12.0)
        // Hiring adds its cost with no revenue lift. With defaults, spend is 127000, burn is 42000
        // and runway is about 11.43 months.
        val hiringSpend = round2(totalMonthlySpend + context.plannedHiringMonthlyCost)
        val hiringBurn = round2(maxOf(0.0, hiringSpend - totalMonthlyRevenue))
        val hiringRunway = if (hiringBurn > 0) round2(context.cashOnHand / hiringBurn) else null
        val hiringEnd12m = round2(context.cashOnHand + (totalMonthlyRevenue - hiringSpend) * 12.0)
        // The stress case cuts revenue to 80% and keeps spend. With defaults, revenue is 68000,
        // burn is 47000 and runway is about 10.21 months.
        val stressRev = round2(totalMonthlyRevenue * 0.80)
        val stressBurn = round2(maxOf(0.0, totalMonthlySpend - stressRev))
        val stressRunway = if (stressBurn > 0) round2(context.cashOnHand / stressBurn) else null
        val stressEnd12m = round2(context.cashOnHand + (stressRev - totalMonthlySpend) * 12.0)
        // Five scenarios are built in a fixed order, and answerFocusQuestion and
        // buildRecommendations look them up by id. A null runway counts as 99 months when checking
        // the target. The compounded case meets the target only if cash never depletes and
        // month-12 cash stays positive.
        val scenarios = listOf(
            CalderScenarioComparisonDto("baseline", "Current Baseline (Linear)", "Current monthly revenue and operating cost run-rate held constant.", totalMonthlyRevenue, totalMonthlySpend, netBurn, runwayMonthsLinear, round2(linearEndingCash12m), (runwayMonthsLinear ?: 99.0) >= context.targetRunwayMonths),
            CalderScenarioComparisonDto("compounded-growth", "Compounded Forecast (+${context.monthlyRevenueGrowthRatePct}% Rev / +${context.monthlyOpexGrowthRatePct}% OpEx)", "12-month operating trajectory with monthly revenue and OpEx growth assumptions.", forecast12m.last().projectedRevenue, round2(forecast12m.last().projectedDirectCosts + forecast12m.last().projectedOpex), round2(maxOf(0.0, -forecast12m.last().netCashFlow)), runwayMonths12m?.toDouble() ?: runwayMonthsLinear, forecast12m.last().endingCash, runwayMonths12m == null && forecast12m.last().endingCash > 0.0),
            CalderScenarioComparisonDto("cost-discipline-15", "Cost Discipline (-15% OpEx)", "Reduce discretionary cloud, software, G&A and S&M spend by 15% immediately.", totalMonthlyRevenue, disciplineSpend, disciplineBurn, disciplineRunway, disciplineEnd12m, (disciplineRunway ?: 99.0) >= context.targetRunwayMonths),
            CalderScenarioComparisonDto("planned-hiring", "With Planned Hiring (+${context.currency} ${formatNumber(context.plannedHiringMonthlyCost)}/mo)", "Includes planned incremental headcount cost without immediate revenue lift.", totalMonthlyRevenue, hiringSpend, hiringBurn, hiringRunway, hiringEnd12m, (hiringRunway ?: 99.0) >= context.targetRunwayMonths),
            CalderScenarioComparisonDto("downside-stress-20", "Downside Stress (-20% Revenue)", "Stress test assuming a 20% contraction or delay in monthly collections.", stressRev, totalMonthlySpend, stressBurn, stressRunway, stressEnd12m, (stressRunway ?: 99.0) >= context.targetRunwayMonths)
        )
        // The criterion options use the same positive-cash rule as the linear projection and take
        // the target runway in months.
        val criterionOptions = FinancialRunwayCriterionOptions.calculate(if (context.cashOnHand > 0.0) FinancialCashFlowProjection.Basis(BigDecimal.valueOf(context.cashOnHand), BigDecimal.valueOf(totalMonthlyRevenue), BigDecimal.valueOf(totalMonthlySpend), 1, context.currency) else null, BigDecimal.valueOf(context.targetRunwayMonths.toLong()), BigDecimal.ONE, BigDecimal.ONE, if (context.cashOnHand > 0.0) emptyList() else listOf("Positive cash balance required"))
        // Each option falls back to a local figure when the criterion gives none: the discipline
        // spend as the cost cap, 115% of current revenue as the revenue floor, and burn × target −
        // cash as the extra cash needed, floored at zero. With defaults these are 97750 for the
        // floor and 540000 − 480000 = 60000 for the cash.
        val costCapValue = criterionOptions.maximumMonthlyCosts?.toDoubleOrNull() ?: disciplineSpend
        val revFloorValue = criterionOptions.minimumMonthlyRevenue?.toDoubleOrNull() ?: round2(totalMonthlyRevenue * 1.15)
        val addCashValue = criterionOptions.additionalCashNeeded?.toDoubleOrNull() ?: round2(maxOf(0.0, (netBurn * context.targetRunwayMonths) - context.cashOnHand))
        val runwayOptions = listOf(
            CalderRunwayOptionDto("cost_reduction_path", "Cost Cap Path (Hold Monthly Spend <= ${context.currency} ${formatNumber(costCapValue)})", context.targetRunwayMonths.toDouble(), round2(maxOf(0.0, totalMonthlySpend - costCapValue)), "Reduce total monthly spend from ${context.currency} ${formatNumber(totalMonthlySpend)} to ${context.currency} ${formatNumber(costCapValue)} to guarantee ${context.targetRunwayMonths} months of linear runway without external capital.", "LOW EXECUTION RISK · FULL INTERNAL CONTROL", "Immediate runway extension needed within 30 days without dilution."),
            CalderRunwayOptionDto("revenue_acceleration_path", "Revenue Floor Path (Reach ${context.currency} ${formatNumber(revFloorValue)}/mo Revenue)", context.targetRunwayMonths.toDouble(), round2(maxOf(0.0, revFloorValue - totalMonthlyRevenue)), "Increase monthly recurring & services revenue by +${context.currency} ${formatNumber(maxOf(0.0, revFloorValue - totalMonthlyRevenue))}/mo while holding OpEx constant.", "MEDIUM COMMERCIAL RISK · PIPELINE DEPENDENT", "Gross margin exceeds 70% (${grossMarginPct}% current) and enterprise pipeline converts within 60 days."),
            CalderRunwayOptionDto("capital_extension_path", "Capital Buffer Path (+${context.currency} ${formatNumber(addCashValue)} Reserve)", context.targetRunwayMonths.toDouble(), addCashValue, if (addCashValue > 0.0) "Add ${context.currency} ${formatNumber(addCashValue)} in upfront annual collections or capital facility to fund ${context.targetRunwayMonths} months at current burn." else "Current cash of ${context.currency} ${formatNumber(context.cashOnHand)} already covers the ${context.targetRunwayMonths}-month runway criterion at current burn.", "TIMING & COMMERCIAL TERMS DEPENDENT", "Growth investments and product roadmap milestones cannot be deferred.")
        )
        // Recommendations and the summary are built from the finished metrics and forecast, so
        // they must come after both.
        val recommendations = buildRecommendations(context = context, metrics = keyMetrics, forecast12m = forecast12m, scenarios = scenarios)
        val executiveSummary = buildExecutiveSummary(context, keyMetrics, forecast12m)
        // A focus answer is produced only when a non-null question was passed in; loadWorkspace
        // passes null.
        val focusAnswer = if (focusQuestion != null) { answerFocusQuestion(context, keyMetrics, scenarios, focusQuestion) } else null
        // The first three assumption lines are fixed texts. At most two baseline limitations are
        // added after them.
        val limits = listOf("12-month forecast compounds revenue at ${context.monthlyRevenueGrowthRatePct}% MoM and OpEx at ${context.monthlyOpexGrowthRatePct}% MoM.", "Direct costs scale with revenue at current ${round2(directCostRatio * 100.0)}% COGS ratio.", "Baseline deterministic verification trace: ${baseline.traceId} (${baseline.evidenceRefs.size} ledger rows verified).") + baseline.limitations.take(2)
        return CalderAnalysisReportDto(executiveSummary, focusQuestion, focusAnswer, keyMetrics, scenarios, forecast12m, runwayOptions, recommendations, limits, Instant.now().toString())
    }

    // ---- Private CFO Engine Helpers ----

    private fun buildExecutiveSummary(
        context: CalderFinancialContextDto,
        metrics: CalderKeyMetricsDto,
        forecast12m: List<CalderCashFlowMonthDto>,
    ): String {
        // A blank company name reads as "The workspace" at the start of the summary.
        val companyLabel = context.companyName.takeIf { it.isNotBlank() } ?: "The workspace"
        val month12 = forecast12m.last()
        val builder = StringBuilder()
        builder.append("$companyLabel holds ${context.currency} ${formatNumber(metrics.cashOnHand)} in cash as of ${context.asOfPeriod} ")
        builder.append("against ${context.currency} ${formatNumber(metrics.totalMonthlyRevenue)}/mo revenue (${metrics.grossMarginPct}% gross margin) ")
        builder.append("and ${context.currency} ${formatNumber(metrics.totalMonthlyOpex)}/mo operating expenses. ")
        
        // With burn, the summary states linear runway against the target; otherwise it states the
        // monthly surplus instead.
        if (metrics.netMonthlyBurn > 0) {
            builder.append("Current net monthly burn is ${context.currency} ${formatNumber(metrics.netMonthlyBurn)}/mo, providing ")
            builder.append("${metrics.runwayMonthsLinear?.let { "${round2(it)} months" } ?: "sufficient"} linear runway ")
            builder.append("(target: ${metrics.targetRunwayMonths} months). ")
        } else {
            builder.append("Operations are cash-flow positive at +${context.currency} ${formatNumber(metrics.netMonthlySurplus)}/mo net surplus. ")
        }

        // The break-even sentence appears only when there is current burn and a forecast
        // break-even month. Otherwise only the month-12 ending cash is stated.
        if (metrics.breakEvenPeriod != null && metrics.netMonthlyBurn > 0) {
            builder.append("Under the ${context.monthlyRevenueGrowthRatePct}% MoM revenue growth trajectory, cash-flow break-even is reached in ${metrics.breakEvenPeriod} ")
            builder.append("with projected 12-month ending cash of ${context.currency} ${formatNumber(month12.endingCash)}.")
        } else {
            builder.append("Projected 12-month ending cash is ${context.currency} ${formatNumber(month12.endingCash)}.")
        }
        return builder.toString()
    }

    private fun answerFocusQuestion(
        context: CalderFinancialContextDto,
        metrics: CalderKeyMetricsDto,
        scenarios: List<CalderScenarioComparisonDto>,
        question: String,
    ): String {
        // The scenarios are found by id. Each part of the answer is skipped if its scenario is
        // missing.
        val hiringScenario = scenarios.firstOrNull { it.scenarioId == "planned-hiring" }
        val disciplineScenario = scenarios.firstOrNull { it.scenarioId == "cost-discipline-15" }
        val stressScenario = scenarios.firstOrNull { it.scenarioId == "downside-stress-20" }

        val builder = StringBuilder()
        builder.append("**CFO Direct Assessment for \"${question.trim()}\":** ")
        
        // The opening states runway against target when there is burn, else the monthly surplus
        // and revenue.
        if (metrics.netMonthlyBurn > 0) {
            builder.append("At ${context.currency} ${formatNumber(metrics.cashOnHand)} cash and ${context.currency} ${formatNumber(metrics.netMonthlyBurn)}/mo net burn, ")
            builder.append("your linear runway is **${metrics.runwayMonthsLinear} months** vs a **${metrics.targetRunwayMonths}-month** target. ")
        } else {
            builder.append("You are generating **+${context.currency} ${formatNumber(metrics.netMonthlySurplus)}/mo** net cash surplus on ${context.currency} ${formatNumber(metrics.totalMonthlyRevenue)}/mo revenue. ")
        }

        // The hiring sentence appears only when a hiring cost is planned. A null runway is shown
        // as cash-flow positive.
        if (context.plannedHiringMonthlyCost > 0 && hiringScenario != null) {
            builder.append("Adding ${context.currency} ${formatNumber(context.plannedHiringMonthlyCost)}/mo in planned hiring moves monthly spend to ${context.currency} ${formatNumber(hiringScenario.monthlyTotalSpend)} and runway to **${hiringScenario.runwayMonths?.let { "$it months" } ?: "cash-flow positive"}**. ")
        }

        // The cost-trim sentence appears only when there is current burn, since a trim cannot
        // extend an infinite runway.
        if (disciplineScenario != null && metrics.netMonthlyBurn > 0) {
            builder.append("Executing a 15% OpEx trim reduces burn to ${context.currency} ${formatNumber(disciplineScenario.monthlyNetBurn)}/mo and extends linear runway to **${disciplineScenario.runwayMonths?.let { "$it months" } ?: "cash-flow positive"}**. ")
        }

        if (stressScenario != null) {
            builder.append("Under a 20% revenue downside shock, runway compresses to **${stressScenario.runwayMonths?.let { "$it months" } ?: "cash-flow positive"}**.")
        }

        return builder.toString()
    }

    private fun buildRecommendations(
        context: CalderFinancialContextDto,
        metrics: CalderKeyMetricsDto,
        forecast12m: List<CalderCashFlowMonthDto>,
        scenarios: List<CalderScenarioComparisonDto>,
    ): List<CalderRecommendationDto> {
        val recs = mutableListOf<CalderRecommendationDto>()
        val ccy = context.currency

        // Rec 1: Runway Extension / Bridge to Break-even
        if (metrics.netMonthlyBurn > 0 && (metrics.runwayMonthsLinear ?: 0.0) < context.targetRunwayMonths) {
            // This is the reduction in burn needed for cash to last exactly the target. With
            // defaults it is 30000 − 480000 / 18 ≈ 3333.33 per month, and a negative result is
            // shown as 0.
            val monthlyGapToTarget = round2(metrics.netMonthlyBurn - (context.cashOnHand / context.targetRunwayMonths))
            recs.add(
                CalderRecommendationDto(
                    id = "rec-runway-bridge",
                    priority = "P0",
                    category = "RUNWAY & CASH PRESERVATION",
                    title = "Close the ${kotlin.math.abs(metrics.runwayGapMonths)}-Month Runway Gap to Target (${context.targetRunwayMonths} Months)",
                    summary = "Linear runway of ${metrics.runwayMonthsLinear} months is below your ${context.targetRunwayMonths}-month policy floor. Reduce net monthly burn by $ccy ${formatNumber(max(0.0, monthlyGapToTarget))}/mo through a combined OpEx trim and upfront annual billing collection.",
                    quantifiedImpact = "Extends linear runway from ${metrics.runwayMonthsLinear}m to ${context.targetRunwayMonths}m+ (+$ccy ${formatNumber(max(0.0, monthlyGapToTarget * 12.0))}/yr cash preserved)",
                    actionSteps = listOf(
                        "Audit $ccy ${formatNumber(context.monthlyCloudAndSoftwareOpex)}/mo cloud & SaaS spend for a 15% ($ccy ${formatNumber(round2(context.monthlyCloudAndSoftwareOpex * 0.15))}/mo) immediate consolidation.",
                        "Offer a 10% incentive for quarterly/annual upfront billing on $ccy ${formatNumber(context.monthlyRecurringRevenue)}/mo MRR to pull forward 2–3 months of cash collections.",
                        "Gate non-essential G&A spend ($ccy ${formatNumber(context.monthlyGeneralAndAdminOpex)}/mo) until monthly revenue crosses $ccy ${formatNumber(round2(metrics.totalMonthlyRevenue + metrics.netMonthlyBurn))}/mo.",
                    ),
                ),
            )
        } else {
            // Reached when there is no burn or runway already meets the target. The reserve figure
            // is six months of OpEx plus direct costs.
            recs.add(
                CalderRecommendationDto(
                    id = "rec-capital-allocation",
                    priority = "P1",
                    category = "CAPITAL ALLOCATION",
                    title = "Maintain Runway Floor & Allocate Surplus to High-Margin MRR Growth",
                    summary = "Your runway position meets the ${context.targetRunwayMonths}-month threshold. Lock a minimum cash reserve of $ccy ${formatNumber(round2((metrics.totalMonthlyOpex + metrics.monthlyDirectCosts) * 6))} (6 months operating cover) and deploy incremental capital into repeatable acquisition.",
                    quantifiedImpact = "Projected 12-month ending cash of $ccy ${formatNumber(forecast12m.last().endingCash)}",
                    actionSteps = listOf(
                        "Ring-fence 6 months of operating expenses in high-yield treasury accounts.",
                        "Tie incremental S&M expansion ($ccy ${formatNumber(context.monthlySalesAndMarketingOpex)}/mo current) to <= 12-month CAC payback.",
                    ),
                ),
            )
        }

        // Rec 2: Hiring Gate
        if (context.plannedHiringMonthlyCost > 0) {
            // A missing hiring scenario or a null runway counts as 99 months, so hiring is then
            // judged affordable and gets P1.
            val hiringScenario = scenarios.firstOrNull { it.scenarioId == "planned-hiring" }
            val breakEvenMonth = metrics.breakEvenPeriod
            // Runway below the target raises the hiring gate to P0 and changes its title and
            // summary to staging the hire.
            val canAffordNow = (hiringScenario?.runwayMonths ?: 99.0) >= context.targetRunwayMonths
            recs.add(
                CalderRecommendationDto(
                    id = "rec-hiring-gate",
                    priority = if (canAffordNow) "P1" else "P0",
                    category = "HEADCOUNT & OPERATING LEVERAGE",
                    title = if (canAffordNow) "Approve Planned Hiring ($ccy ${formatNumber(context.plannedHiringMonthlyCost)}/mo) With Revenue Milestone Gate" else "Stage Planned Hiring ($ccy ${formatNumber(context.plannedHiringMonthlyCost)}/mo) Behind Break-Even Milestone",
                    summary = if (canAffordNow) {
                        "Post-hire linear runway remains ${hiringScenario?.runwayMonths ?: "18+"} months, which satisfies your ${context.targetRunwayMonths}-month threshold."
                    } else {
                        "Immediate hiring increases net burn to $ccy ${formatNumber(hiringScenario?.monthlyNetBurn ?: 0.0)}/mo and compresses linear runway to ${hiringScenario?.runwayMonths} months (below your ${context.targetRunwayMonths}-month target)."
                    },
                    quantifiedImpact = "$ccy ${formatNumber(round2(context.plannedHiringMonthlyCost * 12))}/yr annualized payroll commitment",
                    actionSteps = listOf(
                        "Require monthly recurring revenue to reach $ccy ${formatNumber(round2(context.monthlyRecurringRevenue + context.plannedHiringMonthlyCost * 1.25))}/mo before triggering full-time onboarding.",
                        breakEvenMonth?.let { "Align start date with projected cash-flow break-even window ($it)." } ?: "Use milestone-based contractor capacity until net burn is reduced by 25%.",
                    ),
                ),
            )
        }

        // Rec 3: Gross Margin / Unit Economics
        recs.add(
            CalderRecommendationDto(
                id = "rec-unit-economics",
                priority = if (metrics.grossMarginPct < 75) "P1" else "P2",
                category = "UNIT ECONOMICS & GROSS MARGIN",
                title = if (metrics.grossMarginPct < 75) "Expand Blended Gross Margin From ${metrics.grossMarginPct}% Toward 80% SaaS Benchmark" else "Preserve ${metrics.grossMarginPct}% High-Margin Unit Economics as Volume Scales",
                summary = "Direct costs of $ccy ${formatNumber(metrics.monthlyDirectCosts)}/mo consume ${round2(100.0 - metrics.grossMarginPct)}% of revenue, leaving $ccy ${formatNumber(metrics.grossProfitMonthly)}/mo gross profit to fund $ccy ${formatNumber(metrics.totalMonthlyOpex)}/mo OpEx.",
                quantifiedImpact = "Every +5% gross margin improvement adds +$ccy ${formatNumber(round2(metrics.totalMonthlyRevenue * 0.05 * 12))}/yr in annualized cash flow",
                actionSteps = listOf(
                    "Shift customer mix toward recurring subscriptions ($ccy ${formatNumber(context.monthlyRecurringRevenue)}/mo MRR vs $ccy ${formatNumber(context.monthlyServicesRevenue)}/mo services).",
                    "Set per-tenant inference and hosting cost ceilings at <= 12% of contract value.",
                ),
            ),
        )

        // The list holds two or three entries: the runway or capital entry, the hiring gate only
        // when a hiring cost is planned, and the unit-economics entry, whose priority is P1 below
        // 75% gross margin and P2 otherwise.
        return recs
    }

    /**
     * Normalises user input before storage. Amounts are rounded to cents and floored at zero.
     * Growth rates are clamped to −50 through 100, and target runway is clamped to 3 through 60
     * months. Text is trimmed and truncated. For example, " usd" becomes "USD", while "US" fails
     * the length check and becomes "NZD".
     */
    private fun sanitizeContext(input: CalderFinancialContextDto): CalderFinancialContextDto {
        return input.copy(
            currency = input.currency.trim().uppercase().takeIf { it.length in 3..5 } ?: "NZD",
            asOfPeriod = parseYearMonthOrDefault(input.asOfPeriod).toString(),
            companyName = input.companyName.trim().take(120),
            notes = input.notes.trim().take(2000),
            cashOnHand = max(0.0, round2(input.cashOnHand)),
            monthlyRecurringRevenue = max(0.0, round2(input.monthlyRecurringRevenue)),
            monthlyServicesRevenue = max(0.0, round2(input.monthlyServicesRevenue)),
            monthlyDirectCosts = max(0.0, round2(input.monthlyDirectCosts)),
            monthlyPayrollOpex = max(0.0, round2(input.monthlyPayrollOpex)),
            monthlyCloudAndSoftwareOpex = max(0.0, round2(input.monthlyCloudAndSoftwareOpex)),
            monthlySalesAndMarketingOpex = max(0.0, round2(input.monthlySalesAndMarketingOpex)),
            monthlyGeneralAndAdminOpex = max(0.0, round2(input.monthlyGeneralAndAdminOpex)),
            monthlyRevenueGrowthRatePct = input.monthlyRevenueGrowthRatePct.coerceIn(-50.0, 100.0),
            monthlyOpexGrowthRatePct = input.monthlyOpexGrowthRatePct.coerceIn(-50.0, 100.0),
            targetRunwayMonths = input.targetRunwayMonths.coerceIn(3, 60),
            plannedHiringMonthlyCost = max(0.0, round2(input.plannedHiringMonthlyCost)),
            updatedAt = Instant.now().toString(),
        )
    }

    /**
     * One fixed fact id per tenant; loadSavedContextRow and persistContextRow both depend on it.
     */
    private fun contextFactId(tenantId: String): String = "calder-context:$tenantId"

    /**
     * Any text that is not a valid year-month falls back to a fixed default month instead of
     * failing the request.
     */
    private fun parseYearMonthOrDefault(raw: String): YearMonth {
        return runCatching { YearMonth.parse(raw.trim()) }.getOrElse { YearMonth.of(2026, 10) }
    }

    /**
     * Math.rint rounds halves to the even neighbour, so 0.125 becomes 0.12 while 0.375 becomes
     * 0.38. This differs from the HALF_UP rounding used when the ledger rows are written.
     */
    private fun round2(value: Double): Double {
        return Math.rint(value * 100.0) / 100.0
    }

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

    /**
     * Whole values are shown with no decimals and others with two, using the default locale's
     * grouping. For example, 1234.0 becomes "1,234" and 1234.5 becomes "1,234.50".
     */
    private fun formatNumber(v: Double): String {
        val x = round2(v)
        return if (x % 1.0 == 0.0) "%,.0f".format(x) else "%,.2f".format(x)
    }

    /**
     * The row is updated first and inserted only when no row has that decision id. The literal
     * instance id must match CALDER_EXECUTIVE_INSTANCE_ID, or listSnapshots will not find the row.
     */
    private fun saveAnalysisRow(tenantId: String, now: String, encodedSnapshot: String, analysisId: String, conn: Connection) {
        val updated = conn.prepareStatement(
            """
            UPDATE commercial_decision
            SET tenant_id = ?, executive_instance_id = 'calder-portal-analysis', decided_at = ?, decision_json = ?
            WHERE decision_id = ?
            """.trimIndent()
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, now)
            ps.setString(3, encodedSnapshot)
            ps.setString(4, analysisId)
            ps.executeUpdate()
        }
        // A zero update count means the analysis id is new, so a row is inserted.
        if (updated == 0) {
            conn.prepareStatement(
                """
                INSERT INTO commercial_decision
                (decision_id, tenant_id, executive_instance_id, decided_at, decision_json)
                VALUES (?, ?, 'calder-portal-analysis', ?, ?)
                """.trimIndent()
            ).use { ps ->
                ps.setString(1, analysisId)
                ps.setString(2, tenantId)
                ps.setString(3, now)
                ps.setString(4, encodedSnapshot)
                ps.executeUpdate()
            }
        }
    }

    /**
     * The lookup is limited to the tenant and the portal's instance id, so another tenant's id or
     * another decision type returns null.
     */
    private fun loadSnapshotRow(tenantId: String, analysisId: String, conn: Connection): CalderAnalysisSnapshotDto? {
        conn.prepareStatement(
            """
            SELECT decision_json FROM commercial_decision
            WHERE tenant_id = ? AND decision_id = ? AND executive_instance_id = 'calder-portal-analysis'
            """.trimIndent()
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, analysisId)
            ps.executeQuery().use { rs ->
                if (rs.next()) {
                    // Corrupt or incompatible JSON gives null instead of an exception.
                    return runCatching {
                        json.decodeFromString(CalderAnalysisSnapshotDto.serializer(), rs.getString("decision_json"))
                    }.getOrNull()
                } else return null
            }
        }
    }

    /**
     * Rows are read in the query's newest-first order, and each summary copies headline metrics
     * from the stored report.
     */
    private fun listSnapshotRows(query: String, tenantId: String, conn: Connection): List<CalderAnalysisSnapshotSummaryDto> {
        conn.prepareStatement(query).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                val result = mutableListOf<CalderAnalysisSnapshotSummaryDto>()
                while (rs.next()) {
                    // A row that cannot be decoded is skipped, so one bad snapshot does not hide
                    // the rest of the list.
                    val dto = runCatching {
                        json.decodeFromString(CalderAnalysisSnapshotDto.serializer(), rs.getString("decision_json"))
                    }.getOrNull() ?: continue
                    result += CalderAnalysisSnapshotSummaryDto(
                        dto.analysisId,
                        dto.title,
                        dto.context.asOfPeriod,
                        dto.context.currency,
                        dto.report.metrics.cashOnHand,
                        dto.report.metrics.totalMonthlyRevenue,
                        dto.report.metrics.netMonthlyBurn,
                        dto.report.metrics.runwayMonthsLinear,
                        dto.report.metrics.healthStatus,
                        dto.createdAt,
                    )
                }
                return result
            }
        }
    }

    /**
     * Only the tenant's FINANCE_CONTEXT fact with the fixed context id is read; a decode failure
     * returns null.
     */
    private fun loadSavedContextRow(tenantId: String, conn: Connection): CalderFinancialContextDto? {
        conn.prepareStatement(
            """
            SELECT fact_json FROM company_fact
            WHERE tenant_id = ? AND fact_id = ? AND domain = 'FINANCE_CONTEXT'
            """.trimIndent()
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, contextFactId(tenantId))
            ps.executeQuery().use { rs ->
                if (rs.next()) {
                    return runCatching {
                        json.decodeFromString(CalderFinancialContextDto.serializer(), rs.getString("fact_json"))
                    }.getOrNull()
                } else return null
            }
        }
    }

    /**
     * Updates the tenant's context fact or inserts it when absent. The fact is marked FACT and
     * CURRENT with the time it was observed.
     */
    private fun persistContextRow(now: String, encoded: String, factId: String, tenantId: String, conn: Connection) {
        val updated = conn.prepareStatement(
            """
            UPDATE company_fact
            SET domain = 'FINANCE_CONTEXT', classification = 'FACT', freshness = 'CURRENT', observed_at = ?, fact_json = ?
            WHERE fact_id = ? AND tenant_id = ?
            """.trimIndent()
        ).use { ps ->
            ps.setString(1, now)
            ps.setString(2, encoded)
            ps.setString(3, factId)
            ps.setString(4, tenantId)
            ps.executeUpdate()
        }
        // A zero update count means this tenant has no context fact yet, so one is inserted.
        if (updated == 0) {
            conn.prepareStatement(
                """
                INSERT INTO company_fact
                (fact_id, tenant_id, domain, classification, freshness, observed_at, fact_json)
                VALUES (?, ?, 'FINANCE_CONTEXT', 'FACT', 'CURRENT', ?, ?)
                """.trimIndent()
            ).use { ps ->
                ps.setString(1, factId)
                ps.setString(2, tenantId)
                ps.setString(3, now)
                ps.setString(4, encoded)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Rebuilds the portal's mirror: every row under this import id is deleted, then each new row
     * is upserted by tenant and source_ref.
     */
    private fun syncLedgerRows(rows: List<FinanceImportService.StoredRow>, tenantId: String, importId: String, now: String, conn: Connection) {
        // Deleting first removes rows of an earlier period, since their sourceRefs differ from the
        // new ones and would otherwise remain.
        conn.prepareStatement("DELETE FROM finance_import_row WHERE tenant_id = ? AND import_id = ?").use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, importId)
            ps.executeUpdate()
        }
        rows.forEach { row ->
            val encoded = json.encodeToString(FinanceImportService.StoredRow.serializer(), row)
            // The hash is built from the sourceRef and the amount string. It changes when the
            // amount changes and is identical for a repeated save of the same figures.
            val rowHash = "hash-${row.sourceRef}-${row.amount}"
            // After the delete, this update can only match a row with the same source_ref under
            // another import id for this tenant. Such a row is moved under the portal's import id.
            val updated = conn.prepareStatement(
                """
                UPDATE finance_import_row
                SET import_id = ?, row_hash = ?, imported_at = ?, row_json = ?
                WHERE tenant_id = ? AND source_ref = ?
                """.trimIndent()
            ).use { ps ->
                ps.setString(1, importId)
                ps.setString(2, rowHash)
                ps.setString(3, now)
                ps.setString(4, encoded)
                ps.setString(5, tenantId)
                ps.setString(6, row.sourceRef)
                ps.executeUpdate()
            }
            // With no row to update, the row is inserted fresh under the portal's import id.
            if (updated == 0) {
                conn.prepareStatement(
                    """
                    INSERT INTO finance_import_row
                    (tenant_id, source_ref, import_id, row_hash, imported_at, row_json)
                    VALUES (?, ?, ?, ?, ?, ?)
                    """.trimIndent()
                ).use { ps ->
                    ps.setString(1, tenantId)
                    ps.setString(2, row.sourceRef)
                    ps.setString(3, importId)
                    ps.setString(4, rowHash)
                    ps.setString(5, now)
                    ps.setString(6, encoded)
                    ps.executeUpdate()
                }
            }
        }
    }

    // Serializable snapshot that bundles an analysis's identity, its authorship,
    // its financial context and its report.
    @Serializable
    data class CalderAnalysisSnapshotDto(
        val analysisId: String,
        val tenantId: String,
        val title: String,
        val createdByAccountId: String,
        val createdAt: String,
        val context: CalderFinancialContextDto,
        val report: CalderAnalysisReportDto,
    )

    /**
     * A compact list entry built from a stored snapshot, holding enough to show history without
     * loading the full report.
     */
    @Serializable
    data class CalderAnalysisSnapshotSummaryDto(
        val analysisId: String,
        val title: String,
        val asOfPeriod: String,
        val currency: String,
        val cashOnHand: Double,
        val totalMonthlyRevenue: Double,
        val netMonthlyBurn: Double,
        val runwayMonthsLinear: Double?,
        val healthStatus: String,
        val createdAt: String,
    )

    /**
     * The default figures give 85000 monthly revenue, 115000 monthly spend and 30000 net burn,
     * which is 16 months of runway from 480000 cash. They apply when no context is saved and fill
     * any field missing from stored JSON.
     */
    @Serializable
    data class CalderFinancialContextDto(
        val companyName: String = "",
        val currency: String = "NZD",
        val asOfPeriod: String = "2026-10",
        val cashOnHand: Double = 480_000.0,
        val monthlyRecurringRevenue: Double = 72_000.0,
        val monthlyServicesRevenue: Double = 13_000.0,
        val monthlyDirectCosts: Double = 17_000.0,
        val monthlyPayrollOpex: Double = 64_000.0,
        val monthlyCloudAndSoftwareOpex: Double = 12_500.0,
        val monthlySalesAndMarketingOpex: Double = 14_000.0,
        val monthlyGeneralAndAdminOpex: Double = 7_500.0,
        val monthlyRevenueGrowthRatePct: Double = 6.5,
        val monthlyOpexGrowthRatePct: Double = 1.5,
        val targetRunwayMonths: Int = 18,
        val plannedHiringMonthlyCost: Double = 12_000.0,
        val notes: String = "",
        val updatedAt: String = Instant.now().toString(),
    )

    /**
     * One forecast month. monthIndex runs from 1 to 12, endingCash is cumulative, and status is
     * DEPLETED, SURPLUS, CRITICAL or BURN.
     */
    @Serializable
    data class CalderCashFlowMonthDto(
        val monthIndex: Int,
        val period: String,
        val projectedRevenue: Double,
        val projectedDirectCosts: Double,
        val projectedOpex: Double,
        val netCashFlow: Double,
        val endingCash: Double,
        val status: String,
    )

    /**
     * Headline metrics. runwayMonthsLinear is null when there is no burn, and
     * runwayMonthsCompounded holds the first forecast month with cash at or below zero, or null. A
     * negative runwayGapMonths means runway is short of the target.
     */
    @Serializable
    data class CalderKeyMetricsDto(
        val currency: String,
        val asOfPeriod: String,
        val cashOnHand: Double,
        // Revenue run-rate
        val totalMonthlyRevenue: Double,
        val arrRunRate: Double,
        // Costs
        val monthlyDirectCosts: Double,
        val grossProfitMonthly: Double,
        val grossMarginPct: Double,
        val totalMonthlyOpex: Double,
        val netMonthlyBurn: Double,
        val netMonthlySurplus: Double,
        // Runway
        val runwayMonthsLinear: Double?,
        val runwayMonthsCompounded: Int?,
        val breakEvenPeriod: String?,
        val targetRunwayMonths: Int,
        val runwayGapMonths: Double,
        // Ratios
        val payrollToRevenuePct: Double,
        val opexToRevenuePct: Double,
        // Overall health
        val healthStatus: String,
    )

    /**
     * One recommendation. priority is P0, P1 or P2, with P0 the most urgent, and actionSteps holds
     * concrete steps with their amounts filled in.
     */
    @Serializable
    data class CalderRecommendationDto(
        val id: String,
        val priority: String,
        val category: String,
        val title: String,
        val summary: String,
        val quantifiedImpact: String,
        val actionSteps: List<String>,
    )

    // Serializable data class that describes one runway option, with its label, figures,
    // trade-off and risk notes.
    @Serializable
    data class CalderRunwayOptionDto(
        val optionId: String,
        val label: String,
        val projectedRunwayMonths: Double,
        val monthlyImpactAmount: Double,
        val tradeOffSummary: String,
        val riskProfile: String,
        val recommendedWhen: String,
    )


    /**
     * All fields are optional. A blank title or question is ignored, and a null context means the
     * saved or default one is used.
     */
    @Serializable
    data class CalderSaveAnalysisRequestDto(
        val title: String? = null,
        val focusQuestion: String? = null,
        val context: CalderFinancialContextDto? = null,
    )

    /**
     * One what-if case. runwayMonths is null when that case has no burn, and meetsTargetRunway
     * treats such a null as 99 months.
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
     * Fields with defaults may be missing in older stored JSON and still decode. The order of the
     * constructor arguments in loadWorkspace must match this field order.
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

/**
 * Used only by listSnapshots. The save and load queries repeat the same value as a literal, so all
 * three must stay equal.
 */
private const val CALDER_EXECUTIVE_INSTANCE_ID = "calder-portal-analysis"
