package app.host.commercial

import app.host.executive.FinancialCashFlowProjection
import app.host.executive.FinancialRunwayCriterionOptions
import app.shared.domain.TenantContext
import java.math.BigDecimal
import java.time.Instant

class CalderPortalService(
    private val baselineAnalysis: CalderBaselineAnalysisService
) {
    /*
     * Builds the full financial analysis report: key metrics, a 12-month compounded
     * cash-flow forecast, scenario comparisons and runway options from a financial context.
     */
    private fun computeAnalysisReport(tenantId: String, context: CalderFinancialContextDto, focusQuestion: String?, persistFacts: Boolean): CalderAnalysisReportDto {
        val rows = buildStoredRowsFromContext(context)
        val baseline = baselineAnalysis.analyzeRows(TenantContext(tenantId, tenantId, "RUNTIME_PROOF"), rows, persistFacts, BigDecimal.ONE)
        val totalMonthlyRevenue = round2(context.monthlyRecurringRevenue + context.monthlyServicesRevenue)
        val arrRunRate = round2(context.monthlyRecurringRevenue * 12.0 + context.monthlyServicesRevenue * 12.0)
        val grossProfit = round2(totalMonthlyRevenue - context.monthlyDirectCosts)
        val grossMarginPct = baseline.grossMarginPercent.decimal()?.toDouble()?.let { round2(it) } ?: (if (totalMonthlyRevenue > 0.0) round2(grossProfit / totalMonthlyRevenue * 100.0) else 0.0)
        val totalMonthlyOpex = round2(context.monthlyPayrollOpex + context.monthlyCloudAndSoftwareOpex + context.monthlySalesAndMarketingOpex + context.monthlyGeneralAndAdminOpex)
        val totalMonthlySpend = round2(context.monthlyDirectCosts + totalMonthlyOpex)
        val netBurn = round2(maxOf(0.0, totalMonthlySpend - totalMonthlyRevenue))
        val netSurplus = round2(maxOf(0.0, totalMonthlyRevenue - totalMonthlySpend))
        val linearProjection = FinancialCashFlowProjection.calculate(if (context.cashOnHand > 0.0) FinancialCashFlowProjection.Basis(BigDecimal.valueOf(context.cashOnHand), BigDecimal.valueOf(totalMonthlyRevenue), BigDecimal.valueOf(totalMonthlySpend), 1, context.currency) else null, 12, BigDecimal.ONE, BigDecimal.ONE, if (context.cashOnHand > 0.0) emptyList() else listOf("Positive cash balance required"))
        // This falls back to a straight-line 12-month balance when the projection yields no points
        // or a non-numeric cash value. For example, 100,000 cash with a 5,000 monthly deficit ends
        // at 40,000.
        val linearEndingCash12m = linearProjection.points.lastOrNull()?.cash?.toDoubleOrNull() ?: round2(context.cashOnHand + (totalMonthlyRevenue - totalMonthlySpend) * 12.0)
        // Runway is reported only while burning. With a surplus it stays null rather than becoming
        // infinite.
        val runwayMonthsLinear = if (netBurn > 0.0) (baseline.runwayMonths.decimal()?.toDouble()?.let { round2(it) } ?: round2(context.cashOnHand / netBurn)) else null
        val startYm = parseYearMonthOrDefault(context.asOfPeriod)
        var runningCash = context.cashOnHand
        var runwayMonths12m: Int? = null
        var breakEvenPeriod: String? = null
        val forecast12m = mutableListOf<CalderCashFlowMonthDto>()
        val revGrowthFactor = 1.0 + (context.monthlyRevenueGrowthRatePct / 100.0)
        val opexGrowthFactor = 1.0 + (context.monthlyOpexGrowthRatePct / 100.0)
        // The cost share is capped at 95% so projected direct costs can never consume all revenue.
        // With no revenue a flat 20% is assumed, and since projected revenue is then zero it has
        // no effect.
        val directCostRatio = if (totalMonthlyRevenue > 0.0) (context.monthlyDirectCosts / totalMonthlyRevenue).coerceIn(0.0, 0.95) else 0.20
        for (m in 1..12) {
            val ym = startYm.plusMonths(m.toLong()).toString()
            // Growth compounds from month 1, so the first forecast month already includes one step
            // of growth. For example, 10,000 revenue at 2% gives 10,200 in month 1 and about
            // 12,682 in month 12.
            val projectedRev = round2(totalMonthlyRevenue * Math.pow(revGrowthFactor, m.toDouble()))
            val projectedDirect = round2(projectedRev * directCostRatio)
            val projectedOpex = round2(totalMonthlyOpex * Math.pow(opexGrowthFactor, m.toDouble()))
            val netFlow = round2(projectedRev - projectedDirect - projectedOpex)
            // The running cash is rounded every month so that each row's ending cash matches the
            // sum of the rounded net flows shown.
            runningCash = round2(runningCash + netFlow)
            // This records only the first month in which cash reaches zero or below, even if it
            // recovers later.
            if (runningCash <= 0.0 && runwayMonths12m == null) { runwayMonths12m = m }
            // Break-even is the first month with non-negative net flow, even if later months turn
            // negative again.
            if (netFlow >= 0.0 && breakEvenPeriod == null) { breakEvenPeriod = ym }
            // The checks are ordered so that a depleted balance outranks a surplus month. CRITICAL
            // means less than three months of current total spend remains in cash.
            val status = if (runningCash <= 0.0) "DEPLETED" else if (netFlow >= 0.0) "SURPLUS" else if (runningCash < totalMonthlySpend * 3) "CRITICAL" else "BURN"
            forecast12m.add(CalderCashFlowMonthDto(m, ym, projectedRev, projectedDirect, projectedOpex, netFlow, runningCash, status))
        }
        // When there is no burn, runway is treated as 36 months for the gap and health status, and
        // no runway months are reported.
        val effectiveRunway = runwayMonthsLinear ?: 36.0
        val runwayGapMonths = round2(effectiveRunway - context.targetRunwayMonths)
        val payrollToRevPct = if (totalMonthlyRevenue > 0) round2((context.monthlyPayrollOpex / totalMonthlyRevenue) * 100.0) else 0.0
        val opexToRevPct = if (totalMonthlyRevenue > 0) round2((totalMonthlyOpex / totalMonthlyRevenue) * 100.0) else 0.0
        // The thresholds are checked in order: any surplus is strong, then the target runway is
        // compared, then a fixed 9-month floor.
        val healthStatus = if (netBurn <= 0) "STRONG_SURPLUS" else if (effectiveRunway >= context.targetRunwayMonths) "HEALTHY_RUNWAY" else if (effectiveRunway >= 9.0) "WATCH_BURN" else "CRITICAL_RUNWAY"
        // When the forecast never breaks even, the as-of period is used as the break-even period
        // if the current month is already not burning.
        val keyMetrics = CalderKeyMetricsDto(context.currency, context.asOfPeriod, round2(context.cashOnHand), totalMonthlyRevenue, arrRunRate, round2(context.monthlyDirectCosts), grossProfit, grossMarginPct, totalMonthlyOpex, netBurn, netSurplus, runwayMonthsLinear, runwayMonths12m, breakEvenPeriod ?: (if (netBurn <= 0.0) context.asOfPeriod else null), context.targetRunwayMonths, runwayGapMonths, payrollToRevPct, opexToRevPct, healthStatus)
        // The 15% cut applies to all opex, payroll included, while direct costs stay unchanged.
        val disciplineSpend = round2(context.monthlyDirectCosts + (totalMonthlyOpex * 0.85))
        val disciplineBurn = round2(maxOf(0.0, disciplineSpend - totalMonthlyRevenue))
        val disciplineRunway = if (disciplineBurn > 0) round2(context.cashOnHand / disciplineBurn) else null
        val disciplineEnd12m = round2(context.cashOnHand + (totalMonthlyRevenue - disciplineSpend) * 12.0)
        val hiringSpend = round2(totalMonthlySpend + context.plannedHiringMonthlyCost)
        val hiringBurn = round2(maxOf(0.0, hiringSpend - totalMonthlyRevenue))
        val hiringRunway = if (hiringBurn > 0) round2(context.cashOnHand / hiringBurn) else null
        val hiringEnd12m = round2(context.cashOnHand + (totalMonthlyRevenue - hiringSpend) * 12.0)
        // The stress case removes 20% of revenue and keeps spend fixed, so its burn can be
        // positive even when the baseline has a surplus.
        val stressRev = round2(totalMonthlyRevenue * 0.80)
        val stressBurn = round2(maxOf(0.0, totalMonthlySpend - stressRev))
        val stressRunway = if (stressBurn > 0) round2(context.cashOnHand / stressBurn) else null
        val stressEnd12m = round2(context.cashOnHand + (stressRev - totalMonthlySpend) * 12.0)
        // A null runway means no burn and is treated as 99 months, which always meets the target.
        // The compounded scenario passes only if cash never hits zero within the 12 months and
        // ends positive.
        val scenarios = listOf(
            CalderScenarioComparisonDto("baseline", "Current Baseline (Linear)", "Current monthly revenue and operating cost run-rate held constant.", totalMonthlyRevenue, totalMonthlySpend, netBurn, runwayMonthsLinear, round2(linearEndingCash12m), (runwayMonthsLinear ?: 99.0) >= context.targetRunwayMonths),
            CalderScenarioComparisonDto("compounded-growth", "Compounded Forecast (+${context.monthlyRevenueGrowthRatePct}% Rev / +${context.monthlyOpexGrowthRatePct}% OpEx)", "12-month operating trajectory with monthly revenue and OpEx growth assumptions.", forecast12m.last().projectedRevenue, round2(forecast12m.last().projectedDirectCosts + forecast12m.last().projectedOpex), round2(maxOf(0.0, -forecast12m.last().netCashFlow)), runwayMonths12m?.toDouble() ?: runwayMonthsLinear, forecast12m.last().endingCash, runwayMonths12m == null && forecast12m.last().endingCash > 0.0),
            CalderScenarioComparisonDto("cost-discipline-15", "Cost Discipline (-15% OpEx)", "Reduce discretionary cloud, software, G&A and S&M spend by 15% immediately.", totalMonthlyRevenue, disciplineSpend, disciplineBurn, disciplineRunway, disciplineEnd12m, (disciplineRunway ?: 99.0) >= context.targetRunwayMonths),
            CalderScenarioComparisonDto("planned-hiring", "With Planned Hiring (+${context.currency} ${formatNumber(context.plannedHiringMonthlyCost)}/mo)", "Includes planned incremental headcount cost without immediate revenue lift.", totalMonthlyRevenue, hiringSpend, hiringBurn, hiringRunway, hiringEnd12m, (hiringRunway ?: 99.0) >= context.targetRunwayMonths),
            CalderScenarioComparisonDto("downside-stress-20", "Downside Stress (-20% Revenue)", "Stress test assuming a 20% contraction or delay in monthly collections.", stressRev, totalMonthlySpend, stressBurn, stressRunway, stressEnd12m, (stressRunway ?: 99.0) >= context.targetRunwayMonths)
        )
        // This uses the same basis as the linear projection, so both depend on a positive cash
        // balance. Without one, each gets a limitation note instead of a basis.
        val criterionOptions = FinancialRunwayCriterionOptions.calculate(if (context.cashOnHand > 0.0) FinancialCashFlowProjection.Basis(BigDecimal.valueOf(context.cashOnHand), BigDecimal.valueOf(totalMonthlyRevenue), BigDecimal.valueOf(totalMonthlySpend), 1, context.currency) else null, BigDecimal.valueOf(context.targetRunwayMonths.toLong()), BigDecimal.ONE, BigDecimal.ONE, if (context.cashOnHand > 0.0) emptyList() else listOf("Positive cash balance required"))
        val costCapValue = criterionOptions.maximumMonthlyCosts?.toDoubleOrNull() ?: disciplineSpend
        val revFloorValue = criterionOptions.minimumMonthlyRevenue?.toDoubleOrNull() ?: round2(totalMonthlyRevenue * 1.15)
        // The fallback is the cash needed to fund the target months at the current burn, floored
        // at zero. For example, a 10,000 burn over 18 months against 120,000 of cash needs 60,000
        // more.
        val addCashValue = criterionOptions.additionalCashNeeded?.toDoubleOrNull() ?: round2(maxOf(0.0, (netBurn * context.targetRunwayMonths) - context.cashOnHand))
        val runwayOptions = listOf(
            CalderRunwayOptionDto("cost_reduction_path", "Cost Cap Path (Hold Monthly Spend <= ${context.currency} ${formatNumber(costCapValue)})", context.targetRunwayMonths, round2(maxOf(0.0, totalMonthlySpend - costCapValue)), "Reduce total monthly spend from ${context.currency} ${formatNumber(totalMonthlySpend)} to ${context.currency} ${formatNumber(costCapValue)} to guarantee ${context.targetRunwayMonths} months of linear runway without external capital.", "LOW EXECUTION RISK · FULL INTERNAL CONTROL", "Immediate runway extension needed within 30 days without dilution."),
            CalderRunwayOptionDto("revenue_acceleration_path", "Revenue Floor Path (Reach ${context.currency} ${formatNumber(revFloorValue)}/mo Revenue)", context.targetRunwayMonths, round2(maxOf(0.0, revFloorValue - totalMonthlyRevenue)), "Increase monthly recurring & services revenue by +${context.currency} ${formatNumber(maxOf(0.0, revFloorValue - totalMonthlyRevenue))}/mo while holding OpEx constant.", "MEDIUM COMMERCIAL RISK · PIPELINE DEPENDENT", "Gross margin exceeds 70% (${grossMarginPct}% current) and enterprise pipeline converts within 60 days."),
            CalderRunwayOptionDto("capital_extension_path", "Capital Buffer Path (+${context.currency} ${formatNumber(addCashValue)} Reserve)", context.targetRunwayMonths, addCashValue, if (addCashValue > 0.0) "Add ${context.currency} ${formatNumber(addCashValue)} in upfront annual collections or capital facility to fund ${context.targetRunwayMonths} months at current burn." else "Current cash of ${context.currency} ${formatNumber(context.cashOnHand)} already covers the ${context.targetRunwayMonths}-month runway criterion at current burn.", "TIMING & COMMERCIAL TERMS DEPENDENT", "Growth investments and product roadmap milestones cannot be deferred.")
        )
        val recommendations = buildRecommendations(context = context, metrics = keyMetrics, forecast12m = forecast12m, scenarios = scenarios)
        val executiveSummary = buildExecutiveSummary(context, keyMetrics, forecast12m)
        val focusAnswer = if (focusQuestion != null) { answerFocusQuestion(context, keyMetrics, scenarios, focusQuestion) } else null
        // At most two of the baseline limitations are appended after the three fixed forecast
        // notes.
        val limits = listOf("12-month forecast compounds revenue at ${context.monthlyRevenueGrowthRatePct}% MoM and OpEx at ${context.monthlyOpexGrowthRatePct}% MoM.", "Direct costs scale with revenue at current ${round2(directCostRatio * 100.0)}% COGS ratio.", "Baseline deterministic verification trace: ${baseline.traceId} (${baseline.evidenceRefs.size} ledger rows verified).") + baseline.limitations.take(2)
        return CalderAnalysisReportDto(executiveSummary, focusQuestion, focusAnswer, keyMetrics, scenarios, forecast12m, runwayOptions, recommendations, limits, Instant.now().toString())
    }

}
