package app.host.commercial

import app.host.persistence.CommercialRepository
import app.host.persistence.CompanyFactRepository
import app.host.persistence.Database
import kotlinx.serialization.json.Json
import kotlin.math.abs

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
    fun loadWorkspace(tenantId: String): CalderWorkspaceDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        val savedContext = loadSavedContext(tenantId)
        val xeroState = xeroIntegration.getConnectionState(tenantId)
        // A tenant with no saved context starts from defaults, and a blank company name is filled
        // from the selected Xero organisation when one exists.
        val baseContext = (savedContext ?: CalderFinancialContextDto()).let { ctx ->
            if (ctx.companyName.isBlank() && xeroState.selectedOrganisation != null) {
                ctx.copy(companyName = xeroState.selectedOrganisation.name)
            } else {
                ctx
            }
        }
        val effectiveContext = overlayImportedActualsOntoContext(tenantId, baseContext)
        // Facts are persisted only when there is a saved context or Xero has synced records, so a
        // first visit with nothing configured does not write facts.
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
        // The most recent snapshot is loaded in full; an empty history leaves the selection null.
        val selectedAnalysis = analysisHistory.firstOrNull()?.let { loadSnapshot(tenantId, it.analysisId) }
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
        val importedRows = commercialEngine.listActiveImportedRows(tenantId)
        if (importedRows.isEmpty()) return base
        // Only the newest period among the active imported rows is overlaid; older periods are
        // ignored. The fallback to base.asOfPeriod is reached only when every row's period is
        // null, since the empty case returned above.
        val latestPeriod = importedRows.maxOfOrNull { it.period } ?: base.asOfPeriod
        val rows = importedRows.filter { it.period == latestPeriod }

        // Amounts are summed as absolute values, so credits and debits in one classification both
        // add to the total; signs in the ledger never reduce a figure.
        fun sumAbs(classification: String): Double =
            rows.filter { it.classification == classification }.sumOf { abs(it.amount) }

        val recurring = sumAbs("REVENUE_RECURRING")
        val services = sumAbs("REVENUE_SERVICES")
        val directCosts = sumAbs("DIRECT_COST_COGS")
        val payroll = sumAbs("OPEX_PAYROLL")
        val cloudSoftware = sumAbs("OPEX_CLOUD_SOFTWARE")
        val salesMarketing = sumAbs("OPEX_SALES_MARKETING")
        val generalAdmin = sumAbs("OPEX_GENERAL_ADMIN")
        // An explicit CASH_BALANCE row wins; otherwise the last non-null running balance in row
        // order is used. If neither exists, the saved cash figure is kept.
        val cash = rows.lastOrNull { it.classification == "CASH_BALANCE" }?.amount
            ?: rows.mapNotNull { it.runningBalance }.lastOrNull()
        // The seven monthly figures are replaced together or not at all. With any revenue or opex
        // in the period, a classification that has no rows becomes 0.0 rather than keeping the
        // saved value; for example, payroll rows only would zero recurring revenue.
        val hasRevenueOrOpexRows =
            recurring + services + directCosts + payroll + cloudSoftware + salesMarketing + generalAdmin > 0.0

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

    fun previewImport(tenantId: String, request: CalderImportPreviewRequest): CalderImportPreviewResponse =
        commercialEngine.previewImport(tenantId, request)

    fun commitImport(tenantId: String, accountId: String, request: CalderImportPreviewRequest): CalderWorkspaceDto {
        // Each mutation reloads the whole workspace so the caller sees the recomputed context,
        // report and model in one response.
        commercialEngine.commitImport(tenantId, accountId, request)
        return loadWorkspace(tenantId)
    }

    fun addManualAdjustment(tenantId: String, accountId: String, request: CalderManualAdjustmentRequest): CalderWorkspaceDto {
        commercialEngine.addManualAdjustment(tenantId, accountId, request)
        return loadWorkspace(tenantId)
    }

    fun reverseImport(tenantId: String, accountId: String, importId: String, reason: String = "Reversed by CFO operator"): CalderWorkspaceDto {
        commercialEngine.reverseImport(tenantId, accountId, importId, reason)
        return loadWorkspace(tenantId)
    }

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
    }
}
