package app.host.commercial

import app.host.persistence.Database
import java.time.YearMonth
import java.util.UUID
import kotlinx.serialization.json.Json

class CalderCommercialEngine(
    private val db: Database,
    private val boardPackRenderer: CalderBoardPackRenderer,
    private val json: Json,
) {

    private fun evaluateScenario(
        scenarioId: String,
        tenantId: String,
        presetType: String,
        name: String,
        description: String,
        isSystemPreset: Boolean,
        adjustments: CalderScenarioAdjustmentsDto,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto,
        baselineReference: CalderScenarioDto?,
        updatedAt: String
    ): CalderScenarioDto {
        val latestActual = model.monthlyPeriods.lastOrNull()
        
        // Baseline figures come from the latest actual month when there is one, otherwise from the
        // context's monthly estimates.
        val baseRev = latestActual?.actualTotalRevenue ?: 
            (context.monthlyRecurringRevenue + context.monthlyServicesRevenue)
        val baseCogs = latestActual?.costOfGoodsSold ?: context.monthlyDirectCosts
        val baseOpex = latestActual?.totalOperatingExpenses ?: 
            (context.monthlyPayrollOpex + context.monthlyCloudAndSoftwareOpex + 
             context.monthlySalesAndMarketingOpex + context.monthlyGeneralAndAdminOpex)
        
        // Derive baseline starting cash on hand
        val startingCash = model.closingCashCurrentPeriod?.toDouble() ?: context.cashOnHand
        
        // Compute core variables, adjusted with controls
        val baseGmRatio = if (baseRev > 0.0) (baseRev - baseCogs) / baseRev else 0.80
        // Margin stays within 5%..98%, so a large negative delta cannot make direct costs exceed
        // revenue or go negative.
        val effectiveGmRatio = (baseGmRatio + (adjustments.grossMarginDeltaPct / 100.0)).coerceIn(0.05, 0.98)
        val effectiveCogsRatio = 1.0 - effectiveGmRatio
        
        // Revenue Growth Rate is a combination of Revenue Growth and Customer Growth sliders
        val effectiveRevGrowthRate = (0.7 * adjustments.revenueGrowthRatePct + 0.3 * adjustments.customerGrowthRatePct) / 100.0
        
        // Opex is never cut below 20% of baseline, however negative the delta.
        val opexMultiplier = (1.0 + (adjustments.opexDeltaPct / 100.0)).coerceAtLeast(0.20)
        val opexMoMGrowth = context.monthlyOpexGrowthRatePct / 100.0
        
        // Collection lag simulation: delayed collections hold back part of the first month's cash receipts
        val collectionHoldbackFactor = (adjustments.cashCollectionLagDays.coerceIn(0, 120) / 30.0) * 0.25
        
        var runningCash = startingCash
        var runwayCompoundMonths: Int? = null
        var breakEvenPeriod: String? = null
        
        // An unparseable asOfPeriod falls back to a fixed month instead of failing, so the
        // forecast is still produced but its period labels may not match the model.
        val startYm = try { YearMonth.parse(model.asOfPeriod) } catch (e: Throwable) { YearMonth.of(2026, 10) }
        
        val forecast = mutableListOf<CalderPortalService.CalderCashFlowMonthDto>()
        
        for (mIdx in 1..12) {
            val periodStr = startYm.plusMonths(mIdx.toLong()).toString()
            
            // Project Revenue using combined effective growth
            val projRev = baseRev * Math.pow(1.0 + effectiveRevGrowthRate, (mIdx - 1).toDouble())
            
            // Adjust revenue for cash collections: if collection lag >0, cash received in month 1 is lower than revenue booked
            val cashCollectedRev = if (mIdx == 1 && collectionHoldbackFactor > 0) {
                projRev * (1.0 - kotlin.math.min(0.50, collectionHoldbackFactor))
            } else {
                projRev
            }
            
            // Project Direct Costs
            val projDirect = projRev * effectiveCogsRatio
            
            // Project Opex (with hiring costs and one-off investments scheduled)
            var oneOff = 0.0
            // Only an index in 1..12 schedules the one-off investment; any other value leaves it
            // out of the forecast.
            if (mIdx == adjustments.oneOffInvestmentMonthIndex) {
                oneOff = adjustments.oneOffInvestmentAmount
            }
            
            val projOpex = (baseOpex * opexMultiplier * Math.pow(1.0 + opexMoMGrowth, (mIdx - 1).toDouble())) +
                           (adjustments.additionalHiringMonthlyCost) +
                           oneOff
            
            // Net cash flow
            val netFlow = cashCollectedRev - projDirect - projOpex
            runningCash += netFlow
            
            // Break even check
            if (netFlow >= 0 && breakEvenPeriod == null) {
                breakEvenPeriod = periodStr
            }
            
            // Runway depletion check
            if (runningCash <= 0 && runwayCompoundMonths == null) {
                // Runway counts the months completed before cash first hits zero, so depletion in
                // month 1 gives 0.
                runwayCompoundMonths = mIdx - 1
            }
            
            // Order matters: depletion outranks positive flow, and "watch" means under six months
            // of current spend.
            val status = when {
                runningCash <= 0 -> "CASH_DEPLETED"
                netFlow >= 0 -> "CASH_FLOW_POSITIVE"
                runningCash < (projDirect + projOpex) * 6.0 -> "WATCH_LIQUIDITY"
                else -> "ON_TRACK"
            }
            
            forecast.add(
                CalderPortalService.CalderCashFlowMonthDto(
                    mIdx,
                    periodStr,
                    round2(projRev),
                    round2(projDirect),
                    round2(projOpex),
                    round2(netFlow),
                    round2(runningCash),
                    status
                )
            )
        }
        
        // Compute scenario summary metrics
        val m1 = forecast.first()
        val m12 = forecast.last()
        
        // Burn comes only from month 1, so it already includes the collection holdback and any
        // one-off investment scheduled for month 1.
        val monthlyBurn = kotlin.math.max(0.0, -m1.netCashFlow) // burn is negative cash flow
        // Despite the name, this is gross monthly spend (direct costs plus opex) for month 1, not
        // revenue minus spend.
        val netBurn = m1.projectedDirectCosts + m1.projectedOpex
        
        // Linear runway ignores growth: 100,000 cash at 20,000 burn gives 5.0 months. Null means
        // month 1 did not burn cash.
        val runwayLinear = if (monthlyBurn > 0.0) round2(startingCash / monthlyBurn) else null
        
        val targetRunway = context.targetRunwayMonths
        // A scenario that does not burn in month 1 always counts as meeting the target runway.
        val meetsTarget = (runwayLinear == null || runwayLinear >= targetRunway)
        
        // Compare scenario to baselineReference
        val deltaRunway = if (baselineReference != null) {
            val refRunway = baselineReference.runwayMonthsLinear
            if (runwayLinear != null && refRunway != null) {
                round2(runwayLinear - refRunway)
            } else null
        } else {
            0.0
        }
        
        val deltaRev12m = if (baselineReference != null) {
            // This compares ending cash at month 12, not revenue, despite the variable name.
            round2(m12.endingCash - baselineReference.endingCash12m)
        } else {
            0.0
        }
        
        // break-even comparison string
        val deltaBreakEven = if (baselineReference == null) {
            "Baseline reference (${breakEvenPeriod ?: "Beyond 12m"})"
        } else {
            val baseBe = baselineReference.breakEvenPeriod
            val currBe = breakEvenPeriod
            when {
                currBe == baseBe -> "Unchanged (${currBe ?: "Beyond 12m"})"
                currBe == null && baseBe != null -> "Pushes break-even beyond 12m (vs $baseBe)"
                currBe != null && baseBe == null -> "Reaches break-even in $currBe (vs Beyond 12m)"
                else -> "$currBe (vs $baseBe)"
            }
        }
        
        val assumptions = buildList {
            add("Revenue growth: ${adjustments.revenueGrowthRatePct}% MoM; Customer growth: ${adjustments.customerGrowthRatePct}% MoM.")
            add("Effective gross margin: ${round2(effectiveGmRatio * 100.0)}% (${if (adjustments.grossMarginDeltaPct >= 0) "+" else ""}${adjustments.grossMarginDeltaPct}% vs baseline).")
            add("Operating expense adjustment: ${if (adjustments.opexDeltaPct >= 0) "+" else ""}${adjustments.opexDeltaPct}% vs baseline.")
            if (adjustments.additionalHiringMonthlyCost > 0) {
                add("Incremental hiring spend: ${context.currency} ${"%,.0f".format(adjustments.additionalHiringMonthlyCost)}/mo.")
            }
            if (adjustments.oneOffInvestmentAmount > 0) {
                add("One-off investment: ${context.currency} ${"%,.0f".format(adjustments.oneOffInvestmentAmount)} in Month ${adjustments.oneOffInvestmentMonthIndex}.")
            }
            if (adjustments.cashCollectionLagDays != 0) {
                add("Cash collection lag: ${adjustments.cashCollectionLagDays} days working-capital timing impact.")
            }
        }
        
        return CalderScenarioDto(
            scenarioId,
            tenantId,
            presetType,
            name,
            description,
            isSystemPreset,
            adjustments,
            m1.projectedRevenue,
            m12.projectedRevenue,
            round2(effectiveGmRatio * 100.0),
            round2(netBurn),
            round2(monthlyBurn),
            runwayLinear,
            runwayCompoundMonths,
            breakEvenPeriod,
            m12.endingCash,
            meetsTarget,
            deltaRunway,
            deltaRev12m,
            deltaBreakEven,
            forecast,
            assumptions,
            updatedAt
        )
    }

    // Custom scenario persistence
    private fun persistCustomScenario(tenantId: String, scenario: CalderScenarioDto) {
        val encoded = json.encodeToString(CalderScenarioDto.serializer(), scenario)
        db.withConnection { conn ->
            conn.prepareStatement(
                "insert into calder_custom_scenarios (tenant_id, scenario_id, scenario_json, created_at, updated_at) values (?, ?, ?, ?, ?) on conflict (tenant_id, scenario_id) do update set scenario_json = excluded.scenario_json, updated_at = excluded.updated_at"
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.setString(2, scenario.scenarioId)
                ps.setString(3, encoded)
                // The same timestamp fills created_at and updated_at; on conflict only updated_at
                // and the JSON change, so created_at keeps its first value.
                ps.setString(4, scenario.lastEvaluatedAt)
                ps.setString(5, scenario.lastEvaluatedAt)
                ps.executeUpdate()
            }
        }
    }

    private fun loadStoredCustomScenarios(tenantId: String): List<CalderScenarioDto> {
        return db.withConnection { conn ->
            conn.prepareStatement("select scenario_json from calder_custom_scenarios where tenant_id = ? order by updated_at desc").use { ps ->
                ps.setString(1, tenantId)
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            // A stored row that no longer decodes makes the whole load throw, not
                            // just skip that row.
                            add(json.decodeFromString(CalderScenarioDto.serializer(), rs.getString("scenario_json")))
                        }
                    }
                }
            }
        }
    }

    // Board Pack Generators
    fun generateBoardPack(
        tenantId: String,
        accountId: String,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto,
        report: CalderPortalService.CalderAnalysisReportDto,
        request: CalderBoardPackGenerateRequest,
        xeroConnection: CalderXeroConnectionStateDto? = null,
    ): CalderBoardPackSummaryDto {
        if (tenantId.isBlank()) throw IllegalArgumentException("tenantId is required")
        // The pack ID holds only the first 12 characters of a random UUID.
        val packId = "calder-pack-${UUID.randomUUID().toString().take(12)}"
        return buildAndPersistBoardPack(packId, tenantId, accountId, context, model, report, request, xeroConnection)
    }

    fun regenerateBoardPack(
        tenantId: String,
        accountId: String,
        packId: String,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto,
        report: CalderPortalService.CalderAnalysisReportDto,
        xeroConnection: CalderXeroConnectionStateDto? = null,
    ): CalderBoardPackSummaryDto {
        val existing = loadBoardPackRecord(tenantId, packId)
            ?: throw IllegalArgumentException("Board pack '$packId' not found for tenant '$tenantId'.")
        // Regeneration keeps the stored title and notes but moves the period to the model's
        // current asOfPeriod.
        val request = CalderBoardPackGenerateRequest(
            existing.summary.title,
            model.asOfPeriod,
            existing.boardNotes,
        )
        return buildAndPersistBoardPack(packId, tenantId, accountId, context, model, report, request, xeroConnection)
    }

    fun listBoardPacks(tenantId: String): List<CalderBoardPackSummaryDto> {
        return db.withConnection { conn ->
            conn.prepareStatement(
                "select pack_id, tenant_id, title, period, generated_at, html_url, pdf_url from calder_board_packs where tenant_id = ? order by generated_at desc"
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(
                                CalderBoardPackSummaryDto(
                                    packId = rs.getString("pack_id"),
                                    tenantId = rs.getString("tenant_id"),
                                    title = rs.getString("title"),
                                    period = rs.getString("period"),
                                    generatedAt = rs.getString("generated_at"),
                                    htmlUrl = rs.getString("html_url"),
                                    pdfUrl = rs.getString("pdf_url"),
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    fun getBoardPack(tenantId: String, packId: String): CalderBoardPackSummaryDto? {
        return loadBoardPackRecord(tenantId, packId)?.summary
    }

    fun renderBoardPackHtml(tenantId: String, packId: String): String? {
        return loadBoardPackRecord(tenantId, packId)?.htmlContent
    }

    fun renderBoardPackPdf(
        tenantId: String,
        packId: String,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto,
        report: CalderPortalService.CalderAnalysisReportDto,
    ): ByteArray? {
        val record = loadBoardPackRecord(tenantId, packId) ?: return null
        val scenarios = listScenarios(tenantId, context, model)
        // The PDF is rendered fresh from current context and scenarios, so it can differ from the
        // stored HTML of the same pack.
        return boardPackRenderer.renderPdf(
            record.summary,
            context,
            model,
            report,
            scenarios,
            record.boardNotes,
        ).pdfBytes
    }

}
