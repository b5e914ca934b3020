package app.host.commercial

import app.host.persistence.CommercialRepository
import app.host.persistence.Database
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CalderCommercialEngine(
    private val db: Database,
    private val commercialRepo: CommercialRepository,
    private val knowledgeService: CalderKnowledgeService,
    private val boardPackRenderer: CalderBoardPackRenderer
) {
    /**
     * Stored report JSON with keys that StoredBoardPackRecord does not declare still decodes
     * instead of throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun buildAndPersistBoardPack(
        packId: String,
        tenantId: String,
        accountId: String,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto,
        report: CalderPortalService.CalderAnalysisReportDto,
        request: CalderBoardPackGenerateRequest,
        xeroConnection: CalderXeroConnectionStateDto? = null
    ): CalderBoardPackSummaryDto {
        // One timestamp is taken up front so the summary and the database row agree.
        val now = Instant.now().toString()
        // A blank company name becomes a placeholder carrying the tenant id, so titles and labels
        // are never empty.
        val companyName = context.companyName.trim().ifBlank { "Organisation ($tenantId)" }
        // A blank or whitespace-only requested period falls back to the model's as-of period,
        // which also feeds the default title.
        val period = request.reportingPeriod?.trim()?.takeIf { it.isNotEmpty() } ?: model.asOfPeriod
        val boardTitle = request.title?.trim()?.takeIf { it.isNotEmpty() } 
            ?: "$companyName - $period CFO Board Pack"
        val ccy = model.currency
        val m = report.metrics
        val scenarios = listScenarios(tenantId, context, model)
        
        // At most five citations are requested, each formatted as tag, title and source path.
        val citations = knowledgeService.retrieveCitationsForTopics("board report runway forecast risk xero", 5).map {
            "${it.citationTag} ${it.title} (${it.sourcePath})"
        }

        // 1. Xero / Direct Ledger Sync Details
        val isXeroConnected = xeroConnection?.connected == true || model.primaryBasis == "XERO_CONNECTED_LEDGER"
        val xeroOrgName = xeroConnection?.selectedOrganisation?.name
        val xeroOrgId = xeroConnection?.selectedOrganisation?.xeroTenantId
        val latestSyncAt = xeroConnection?.lastSyncedAt
        
        // Xero takes precedence when either the connection flag is set or the model basis says
        // XERO_CONNECTED_LEDGER. In the second case the label can lack an organisation name and a
        // sync time.
        val dataSourceIndicator = if (isXeroConnected) {
            val orgLabel = xeroOrgName ?: companyName
            // The sync suffix is omitted when no sync time is known, rather than printing null.
            val syncLabel = if (latestSyncAt != null) " · Last Synced $latestSyncAt" else ""
            "Xero Direct Accounting Sync ($orgLabel$syncLabel)"
        } else if (model.primaryBasis == "IMPORTED_LEDGER") {
            "Imported Financial CSV Ledger"
        } else {
            "Saved CFO Financial Context"
        }

        // 2. Material Changes Since Prior Period
        val priorPeriod = if (model.monthlyPeriods.size >= 2) {
            // This is the second-to-last ledger period, the same entry the deltas below treat as
            // prev. It is null with fewer than two periods.
            model.monthlyPeriods[model.monthlyPeriods.size - 2].period
        } else null

        // Xero-supplied material changes take precedence. Locally computed deltas are used only
        // when there is no connection or its change list is empty.
        val changesSincePriorPeriod = if (xeroConnection != null && xeroConnection.materialChanges.isNotEmpty()) {
            xeroConnection.materialChanges.map { mc ->
                val sign = if (mc.deltaAmount >= 0) "+" else ""
                "${mc.label} (${mc.priorPeriod} to ${mc.currentPeriod}): $sign${mc.deltaAmount} (${mc.explanation})"
            }
        } else if (model.monthlyPeriods.size >= 2) {
            // Only the last two periods are compared; earlier periods are ignored.
            val prev = model.monthlyPeriods[model.monthlyPeriods.size - 2]
            val curr = model.monthlyPeriods.last()
            val revDelta = round2(curr.actualTotalRevenue - prev.actualTotalRevenue)
            // The margin delta is in percentage points, e.g. 41.5% to 43.25% gives +1.75 pts.
            // Amounts use "%,.0f", so 12345.6 prints as "12,346".
            val gmDelta = round2(curr.grossMarginPct - prev.grossMarginPct)
            val opexDelta = round2(curr.totalOperatingExpenses - prev.totalOperatingExpenses)
            // A missing closing cash on either side falls back to the current cash on hand. If
            // both are missing the delta is 0, and if only one is missing the delta is measured
            // against today's balance.
            val cashDelta = round2((curr.closingCash ?: m.cashOnHand) - (prev.closingCash ?: m.cashOnHand))
            listOf(
                "Monthly Revenue (${prev.period} to ${curr.period}): ${if (revDelta >= 0) "+" else ""}$ccy ${"%,.0f".format(revDelta)} ($ccy ${"%,.0f".format(prev.actualTotalRevenue)} to $ccy ${"%,.0f".format(curr.actualTotalRevenue)})",
                "Gross Margin (${prev.period} to ${curr.period}): ${if (gmDelta >= 0) "+" else ""}$gmDelta pts (${prev.grossMarginPct}% to ${curr.grossMarginPct}%)",
                "Operating Expenses (${prev.period} to ${curr.period}): ${if (opexDelta >= 0) "+" else ""}$ccy ${"%,.0f".format(opexDelta)} ($ccy ${"%,.0f".format(prev.totalOperatingExpenses)} to $ccy ${"%,.0f".format(curr.totalOperatingExpenses)})",
                "Closing Cash (${prev.period} to ${curr.period}): ${if (cashDelta >= 0) "+" else ""}$ccy ${"%,.0f".format(cashDelta)} ($ccy ${"%,.0f".format(prev.closingCash ?: m.cashOnHand)} to $ccy ${"%,.0f".format(curr.closingCash ?: m.cashOnHand)})"
            )
        } else {
            // With zero or one period there is nothing to diff, so a single explanatory line
            // stands in for the delta list.
            listOf("Single period ($period) baseline loaded; connect Xero or import prior period ledger to compute period-over-period deltas.")
        }

        // 3. Baseline vs Actual Forecast Variance Summary
        val latestAvf = model.actualVsForecast.lastOrNull()
        // Only the most recent actual-vs-forecast entry is summarised. The same text is used as
        // both body and sole detail in section 7.
        val actualVsForecastVarianceSummary = if (latestAvf != null) {
            "Period ${latestAvf.period}: Actual revenue $ccy ${"%,.0f".format(latestAvf.actualRevenue)} vs Forecast $ccy ${"%,.0f".format(latestAvf.forecastRevenue)} (variance ${if (latestAvf.revenueVariance >= 0) "+" else ""}$ccy ${"%,.0f".format(latestAvf.revenueVariance)} / ${latestAvf.revenueVariancePct}%); Actual OpEx $ccy ${"%,.0f".format(latestAvf.actualOpex)} vs Forecast $ccy ${"%,.0f".format(latestAvf.forecastOpex)} (variance ${if (latestAvf.opexVariance >= 0) "+" else ""}$ccy ${"%,.0f".format(latestAvf.opexVariance)})."
        } else {
            "Actual vs Forecast variance aligned to baseline for $period."
        }

        // 4. Risks
        val risks = buildList {
            // A null linear runway means the company is cash-flow positive, so no runway gap risk
            // is raised.
            if (m.runwayMonthsLinear != null && m.runwayMonthsLinear < m.targetRunwayMonths) {
                add("Runway Gap Risk: Linear runway (${m.runwayMonthsLinear} months) is ${m.runwayGapMonths} months below the board target of ${m.targetRunwayMonths} months.")
            }
            // The threshold is strict: exactly 70.0% payroll does not trigger this risk.
            if (m.payrollToRevenuePct > 70.0) {
                add("Payroll Concentration Risk: Payroll represents ${m.payrollToRevenuePct}% of monthly revenue, limiting operating leverage if revenue growth slows.")
            }
            // This risk is always added until cash is verified from a ledger.
            if (!model.cashVerifiedFromLedger) {
                add("Cash Verification Risk: Closing cash balance is not yet reconciled against a bank cash ledger import.")
            }
            // If no CONSERVATIVE scenario exists, the stress line still appears and reports 0
            // ending cash.
            val dto = scenarios.find { it.presetType == "CONSERVATIVE" }
            add("Downside Revenue Stress Risk: Under the Conservative scenario, 12-month ending cash is $ccy ${"%,.0f".format(dto?.endingCash12m ?: 0.0)}.")
        }

        // 5. Build 15 Structured Sections
        val dtos = mutableListOf<CalderBoardPackSectionDto>()
        
        // 1. Executive Summary
        dtos.add(CalderBoardPackSectionDto(
            1, "EXECUTIVE_SUMMARY", "Executive Summary", report.executiveSummary,
            listOf(
                "Health Status: ${m.healthStatus}",
                "Data Source: $dataSourceIndicator",
                "Primary Basis: ${model.primaryBasis}"
            ) + (if (latestSyncAt != null) listOf("Latest Completed Xero Sync: $latestSyncAt") else emptyList())
        ))

        // 2. Reporting Period
        dtos.add(CalderBoardPackSectionDto(
            2, "REPORTING_PERIOD", "Reporting Period", 
            "Reporting period $period in $ccy covering ${model.monthlyPeriods.size} ledger period(s) on ${model.primaryBasis} basis ($dataSourceIndicator).",
            model.monthlyPeriods.map { "Period ${it.period}: ${it.sourceProvenance}" }
        ))

        // 3. Financial Performance
        dtos.add(CalderBoardPackSectionDto(
            3, "FINANCIAL_PERFORMANCE", "Financial Performance", 
            "Total monthly revenue $ccy ${"%,.0f".format(m.totalMonthlyRevenue)}, gross profit $ccy ${"%,.0f".format(m.grossProfitMonthly)} (${m.grossMarginPct}%), operating expenses $ccy ${"%,.0f".format(m.totalMonthlyOpex)}.",
            changesSincePriorPeriod
        ))

        // 4. Revenue and Gross Margin
        dtos.add(CalderBoardPackSectionDto(
            4, "REVENUE_AND_GROSS_MARGIN", "Revenue and Gross Margin", 
            "ARR run-rate of $ccy ${"%,.0f".format(m.arrRunRate)} with ${m.grossMarginPct}% gross margin after $ccy ${"%,.0f".format(m.monthlyDirectCosts)} direct COGS."
        ))

        // 5. Expense Analysis
        dtos.add(CalderBoardPackSectionDto(
            5, "EXPENSE_ANALYSIS", "Expense Analysis", 
            "Total monthly OpEx of $ccy ${"%,.0f".format(m.totalMonthlyOpex)} (${m.opexToRevenuePct}% of revenue); payroll is ${m.payrollToRevenuePct}% of revenue."
        ))

        // 6. Cash Position and Runway
        val runwayText = if (m.runwayMonthsLinear != null) "${m.runwayMonthsLinear} months" else "Cash-flow positive"
        // The reconciliation notice is the only detail line for this section.
        dtos.add(CalderBoardPackSectionDto(
            6, "CASH_POSITION_AND_RUNWAY", "Cash Position and Runway", 
            "Closing cash of $ccy ${"%,.0f".format(m.cashOnHand)}; linear runway $runwayText against ${m.targetRunwayMonths}-month target.",
            listOf(model.cashReconciliationNotice)
        ))

        // 7. Historical versus Forecast Performance
        dtos.add(CalderBoardPackSectionDto(
            7, "HISTORICAL_VS_FORECAST", "Historical versus Forecast Performance", 
            actualVsForecastVarianceSummary,
            listOf(actualVsForecastVarianceSummary)
        ))

        // 8. Twelve-Month Cash-Flow Forecast
        val dto1 = report.cashFlowForecast12m.lastOrNull()
        // If the 12-month forecast is empty, month 12 cash is shown as the current cash on hand.
        dtos.add(CalderBoardPackSectionDto(
            8, "TWELVE_MONTH_CASH_FLOW_FORECAST", "Twelve-Month Cash-Flow Forecast", 
            "Month 12 projected ending cash is $ccy ${"%,.0f".format(dto1?.endingCash ?: m.cashOnHand)}."
        ))

        // 9. Scenario Comparison
        dtos.add(CalderBoardPackSectionDto(
            9, "SCENARIO_COMPARISON", "Scenario Comparison",
            "Side-by-side stress test across ${scenarios.size} scenarios (BASELINE, OPTIMISTIC, CONSERVATIVE, CUSTOM).",
            scenarios.map { 
                "${it.name} (${it.presetType}): 12m cash $ccy ${"%,.0f".format(it.endingCash12m)} (Delta: $ccy ${"%,.0f".format(it.deltaVsBaselineEndingCash12m)})" 
            }
        ))

        // 10. Break-Even Outlook
        val breakEvenPeriod = m.breakEvenPeriod
        // A null break-even period is reported as falling beyond the 12-month window, not as
        // never.
        val breakEvenText = if (breakEvenPeriod != null) {
            "Operating cash-flow break-even projected in $breakEvenPeriod."
        } else {
            "Operating cash-flow break-even occurs beyond the 12-month forecast window under baseline assumptions."
        }
        dtos.add(CalderBoardPackSectionDto(
            10, "BREAK_EVEN_OUTLOOK", "Break-Even Outlook", breakEvenText
        ))

        // 11. CFO Recommendations
        val topRecommendations = report.recommendations.take(3)
        // Only the first three recommendations are used, in the report's order. The body joins
        // them with " | ", and the detail lines add the quantified impact.
        dtos.add(CalderBoardPackSectionDto(
            11, "CFO_RECOMMENDATIONS", "Three Prioritised CFO Recommendations", 
            topRecommendations.joinToString(" | ") { "[${it.priority}] ${it.title}" },
            topRecommendations.map { "[${it.priority}] ${it.title}: ${it.quantifiedImpact}" }
        ))

        // 12. Key Financial Risks
        dtos.add(CalderBoardPackSectionDto(
            12, "KEY_FINANCIAL_RISKS", "Key Financial Risks", 
            "${risks.size} key liquidity, margin, and concentration risks identified for board oversight.",
            risks
        ))

        // 13. Assumptions
        dtos.add(CalderBoardPackSectionDto(
            13, "ASSUMPTIONS", "Assumptions", 
            "Explicit deterministic model and forecast assumptions.",
            model.explicitAssumptions
        ))

        // 14. Data-Quality Warnings
        dtos.add(CalderBoardPackSectionDto(
            14, "DATA_QUALITY_WARNINGS", "Data-Quality Warnings", 
            "Reconciliation and completeness disclosures.",
            (model.dataQualityWarnings + model.missingDataWarnings).distinct()
        ))

        // 15. Source and Calculation References
        dtos.add(CalderBoardPackSectionDto(
            15, "SOURCE_AND_CALCULATION_REFERENCES", "Source and Calculation References", 
            "Canonical CALDER Obsidian knowledge citations and ledger provenance ($dataSourceIndicator).",
            citations
        ))

        // Data-quality warnings are deduplicated the same way as section 14, so the summary and
        // the section list match.
        val summary = CalderBoardPackSummaryDto(
            id = packId,
            tenantId = tenantId,
            title = boardTitle,
            reportingPeriod = period,
            currency = ccy,
            companyName = companyName,
            createdAt = now,
            createdBy = accountId,
            healthStatus = m.healthStatus,
            cashOnHand = m.cashOnHand,
            monthlyRevenue = m.totalMonthlyRevenue,
            grossMarginPct = m.grossMarginPct,
            monthlyNetBurn = m.netMonthlyBurn,
            runwayMonths = m.runwayMonthsLinear,
            breakEvenPeriod = m.breakEvenPeriod,
            sections = dtos,
            dataQualityWarnings = (model.dataQualityWarnings + model.missingDataWarnings).distinct(),
            knowledgeCitations = citations,
            sourceBasis = dataSourceIndicator,
            xeroConnected = isXeroConnected,
            xeroOrganisationName = xeroOrgName,
            xeroTenantId = xeroOrgId,
            lastSyncedAt = latestSyncAt,
            priorPeriod = priorPeriod,
            changesSincePriorPeriod = changesSincePriorPeriod,
            actualVsForecastVarianceSummary = actualVsForecastVarianceSummary
        )

        // Notes are sanitized once, and the same cleaned text goes into both the rendered HTML and
        // the stored record.
        val cleanNotes = request.boardNotes?.let { FinanceInputGuard(commercialRepo).sanitizeCell(it).cleaned }
        val html = boardPackRenderer.renderHtml(summary, context, model, report, scenarios, cleanNotes)
        
        // The record bundles the summary, notes and pre-rendered HTML, so reloading a pack needs
        // no re-rendering.
        val record = StoredBoardPackRecord(summary, cleanNotes, html)
        val encodedRecord = json.encodeToString(StoredBoardPackRecord.serializer(), record)
        
        // The upsert on id replaces only report_json. Regenerating an existing pack keeps its
        // original created_at, status and other columns from the first insert.
        db.withConnection { conn ->
            conn.prepareStatement(
                "INSERT INTO calder_board_packs (id, tenant_id, context_id, status, model_version, model_fingerprint, citations_json, created_at, created_by, archived, report_json) " +
                "VALUES (?, ?, 'DEFAULT', 'DRAFT', 'v2.0', 'FINGERPRINT', '[]', ?, 'system', false, ?::jsonb) " +
                "ON CONFLICT (id) DO UPDATE SET report_json = EXCLUDED.report_json"
            ).use { ps ->
                ps.setString(1, packId)
                ps.setString(2, tenantId)
                // The timestamp is written as an ISO-8601 string from Instant.toString. The same
                // value becomes the summary's createdAt.
                ps.setString(3, now)
                ps.setString(4, encodedRecord)
                ps.executeUpdate()
            }
        }
        
        val auditJson = JsonObject(
            mapOf(
                "packId" to JsonPrimitive(packId),
                "title" to JsonPrimitive(boardTitle),
                "reportingPeriod" to JsonPrimitive(period),
                "accountId" to JsonPrimitive(accountId)
            )
        ).toString()
        // The audit row is written only after the pack row is stored. A failing insert throws
        // before any audit entry exists.
        commercialRepo.insertCommercialAudit(tenantId, "CALDER_BOARD_PACK_GENERATED", "CALDER_BOARD_PACK", packId, auditJson)
        return summary
    }

    /**
     * Packs are looked up by id and tenant together, and archived packs are excluded, so another
     * tenant's id returns null.
     */
    private fun loadBoardPackRecord(tenantId: String, packId: String): StoredBoardPackRecord? {
        return db.withConnection { conn ->
            conn.prepareStatement(
                "SELECT report_json FROM calder_board_packs WHERE id = ? AND tenant_id = ? AND archived = false"
            ).use { ps ->
                ps.setString(1, packId)
                ps.setString(2, tenantId)
                ps.executeQuery().use { rs ->
                    if (rs.next()) {
                        // A null report_json and JSON that fails to decode both yield null, the
                        // same result as a missing pack, so callers cannot tell these cases apart.
                        val str = rs.getString("report_json") ?: return@use null
                        try {
                            json.decodeFromString(StoredBoardPackRecord.serializer(), str)
                        } catch (e: Exception) {
                            null
                        }
                    } else {
                        null
                    }
                }
            }
        }
    }
}
