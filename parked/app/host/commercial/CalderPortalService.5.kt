package app.host.commercial

import java.time.Instant
import java.time.YearMonth
import kotlin.math.max

class CalderPortalService(
) {

    // ---- Private CFO Engine Helpers ----

    private fun buildExecutiveSummary(
        context: CalderFinancialContextDto,
        metrics: CalderKeyMetricsDto,
        forecast12m: List<CalderCashFlowMonthDto>,
    ): String {
        val companyLabel = context.companyName.takeIf { it.isNotBlank() } ?: "The workspace"
        // last() throws on an empty list, so the forecast must hold at least one month. The final
        // entry is reported as the 12-month figure.
        val month12 = forecast12m.last()
        val builder = StringBuilder()
        builder.append("$companyLabel holds ${context.currency} ${formatNumber(metrics.cashOnHand)} in cash as of ${context.asOfPeriod} ")
        builder.append("against ${context.currency} ${formatNumber(metrics.totalMonthlyRevenue)}/mo revenue (${metrics.grossMarginPct}% gross margin) ")
        builder.append("and ${context.currency} ${formatNumber(metrics.totalMonthlyOpex)}/mo operating expenses. ")
        
        // A burn of exactly zero takes the surplus branch.
        if (metrics.netMonthlyBurn > 0) {
            builder.append("Current net monthly burn is ${context.currency} ${formatNumber(metrics.netMonthlyBurn)}/mo, providing ")
            // A null linear runway prints "sufficient" instead of a month count.
            builder.append("${metrics.runwayMonthsLinear?.let { "${round2(it)} months" } ?: "sufficient"} linear runway ")
            builder.append("(target: ${metrics.targetRunwayMonths} months). ")
        } else {
            builder.append("Operations are cash-flow positive at +${context.currency} ${formatNumber(metrics.netMonthlySurplus)}/mo net surplus. ")
        }

        // The break-even sentence appears only while burning. When there is a surplus, a
        // break-even period is ignored.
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
        // Scenarios are matched by fixed id strings. If a scenario is absent, its sentence is
        // simply skipped.
        val hiringScenario = scenarios.firstOrNull { it.scenarioId == "planned-hiring" }
        val disciplineScenario = scenarios.firstOrNull { it.scenarioId == "cost-discipline-15" }
        val stressScenario = scenarios.firstOrNull { it.scenarioId == "downside-stress-20" }

        val builder = StringBuilder()
        // The question is trimmed and embedded inside quotes and bold markup without any escaping.
        builder.append("**CFO Direct Assessment for \"${question.trim()}\":** ")
        
        if (metrics.netMonthlyBurn > 0) {
            builder.append("At ${context.currency} ${formatNumber(metrics.cashOnHand)} cash and ${context.currency} ${formatNumber(metrics.netMonthlyBurn)}/mo net burn, ")
            // This prints the raw runwayMonthsLinear, which shows as "null" if it is null, unlike
            // the "sufficient" fallback in the summary.
            builder.append("your linear runway is **${metrics.runwayMonthsLinear} months** vs a **${metrics.targetRunwayMonths}-month** target. ")
        } else {
            builder.append("You are generating **+${context.currency} ${formatNumber(metrics.netMonthlySurplus)}/mo** net cash surplus on ${context.currency} ${formatNumber(metrics.totalMonthlyRevenue)}/mo revenue. ")
        }

        if (context.plannedHiringMonthlyCost > 0 && hiringScenario != null) {
            builder.append("Adding ${context.currency} ${formatNumber(context.plannedHiringMonthlyCost)}/mo in planned hiring moves monthly spend to ${context.currency} ${formatNumber(hiringScenario.monthlyTotalSpend)} and runway to **${hiringScenario.runwayMonths?.let { "$it months" } ?: "cash-flow positive"}**. ")
        }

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
        // The result always ends with the unit-economics item. The runway or capital item always
        // comes first, and the hiring item is added only when a hiring cost is set.
        val recs = mutableListOf<CalderRecommendationDto>()
        val ccy = context.currency

        // Rec 1: Runway Extension / Bridge to Break-even
        if (metrics.netMonthlyBurn > 0 && (metrics.runwayMonthsLinear ?: 0.0) < context.targetRunwayMonths) {
            // This is the burn reduction needed to hit the target. Burn that lasts exactly
            // targetRunwayMonths equals cash / target, so the gap is burn minus that. For example,
            // cash 120000 with target 12 allows 10000/mo, and a burn of 15000 gives a gap of 5000.
            // Callers wrap the result in max(0.0, ...) because rounding can leave it slightly
            // negative.
            val monthlyGapToTarget = round2(metrics.netMonthlyBurn - (context.cashOnHand / context.targetRunwayMonths))
            recs.add(
                CalderRecommendationDto(
                    id = "rec-runway-bridge",
                    priority = "P0",
                    category = "RUNWAY & CASH PRESERVATION",
                    title = "Close the ${kotlin.math.abs(metrics.runwayGapMonths)}-Month Runway Gap to Target (${context.targetRunwayMonths} Months)",
                    action = "Linear runway of ${metrics.runwayMonthsLinear} months is below your ${context.targetRunwayMonths}-month policy floor. Reduce net monthly burn by $ccy ${formatNumber(max(0.0, monthlyGapToTarget))}/mo through a combined OpEx trim and upfront annual billing collection.",
                    expectedImpact = "Extends linear runway from ${metrics.runwayMonthsLinear}m to ${context.targetRunwayMonths}m+ (+$ccy ${formatNumber(max(0.0, monthlyGapToTarget * 12.0))}/yr cash preserved)",
                    owners = listOf(
                        "Audit $ccy ${formatNumber(context.monthlyCloudAndSoftwareOpex)}/mo cloud & SaaS spend for a 15% ($ccy ${formatNumber(round2(context.monthlyCloudAndSoftwareOpex * 0.15))}/mo) immediate consolidation.",
                        "Offer a 10% incentive for quarterly/annual upfront billing on $ccy ${formatNumber(context.monthlyRecurringRevenue)}/mo MRR to pull forward 2–3 months of cash collections.",
                        "Gate non-essential G&A spend ($ccy ${formatNumber(context.monthlyGeneralAndAdminOpex)}/mo) until monthly revenue crosses $ccy ${formatNumber(round2(metrics.totalMonthlyRevenue + metrics.netMonthlyBurn))}/mo.",
                    ),
                ),
            )
        } else {
            recs.add(
                CalderRecommendationDto(
                    id = "rec-capital-allocation",
                    priority = "P1",
                    category = "CAPITAL ALLOCATION",
                    title = "Maintain Runway Floor & Allocate Surplus to High-Margin MRR Growth",
                    action = "Your runway position meets the ${context.targetRunwayMonths}-month threshold. Lock a minimum cash reserve of $ccy ${formatNumber(round2((metrics.totalMonthlyOpex + metrics.monthlyDirectCosts) * 6))} (6 months operating cover) and deploy incremental capital into repeatable acquisition.",
                    expectedImpact = "Projected 12-month ending cash of $ccy ${formatNumber(forecast12m.last().endingCash)}",
                    owners = listOf(
                        "Ring-fence 6 months of operating expenses in high-yield treasury accounts.",
                        "Tie incremental S&M expansion ($ccy ${formatNumber(context.monthlySalesAndMarketingOpex)}/mo current) to <= 12-month CAC payback.",
                    ),
                ),
            )
        }

        // Rec 2: Hiring Gate
        if (context.plannedHiringMonthlyCost > 0) {
            val hiringScenario = scenarios.firstOrNull { it.scenarioId == "planned-hiring" }
            val breakEvenMonth = metrics.breakEvenPeriod
            // A missing hiring scenario, or one with null runway (cash-flow positive), is treated
            // as 99 months. That value always meets the clamped target of at most 60, so such
            // cases are approved.
            val canAffordNow = (hiringScenario?.runwayMonths ?: 99.0) >= context.targetRunwayMonths
            recs.add(
                CalderRecommendationDto(
                    id = "rec-hiring-gate",
                    priority = if (canAffordNow) "P1" else "P0",
                    category = "HEADCOUNT & OPERATING LEVERAGE",
                    title = if (canAffordNow) "Approve Planned Hiring ($ccy ${formatNumber(context.plannedHiringMonthlyCost)}/mo) With Revenue Milestone Gate" else "Stage Planned Hiring ($ccy ${formatNumber(context.plannedHiringMonthlyCost)}/mo) Behind Break-Even Milestone",
                    action = if (canAffordNow) {
                        "Post-hire linear runway remains ${hiringScenario?.runwayMonths ?: "18+"} months, which satisfies your ${context.targetRunwayMonths}-month threshold."
                    } else {
                        "Immediate hiring increases net burn to $ccy ${formatNumber(hiringScenario?.monthlyNetBurn ?: 0.0)}/mo and compresses linear runway to ${hiringScenario?.runwayMonths} months (below your ${context.targetRunwayMonths}-month target)."
                    },
                    expectedImpact = "$ccy ${formatNumber(round2(context.plannedHiringMonthlyCost * 12))}/yr annualized payroll commitment",
                    owners = listOf(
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
                action = "Direct costs of $ccy ${formatNumber(metrics.monthlyDirectCosts)}/mo consume ${round2(100.0 - metrics.grossMarginPct)}% of revenue, leaving $ccy ${formatNumber(metrics.grossProfitMonthly)}/mo gross profit to fund $ccy ${formatNumber(metrics.totalMonthlyOpex)}/mo OpEx.",
                expectedImpact = "Every +5% gross margin improvement adds +$ccy ${formatNumber(round2(metrics.totalMonthlyRevenue * 0.05 * 12))}/yr in annualized cash flow",
                owners = listOf(
                    "Shift customer mix toward recurring subscriptions ($ccy ${formatNumber(context.monthlyRecurringRevenue)}/mo MRR vs $ccy ${formatNumber(context.monthlyServicesRevenue)}/mo services).",
                    "Set per-tenant inference and hosting cost ceilings at <= 12% of contract value.",
                ),
            ),
        )

        return recs
    }

    /**
     * Normalises user input before any calculation. Money fields are rounded to cents and then
     * floored at zero, so a negative cash or cost never reaches the runway maths. Growth rates are
     * clamped to [-50, 100] percent and targetRunwayMonths to [3, 60], so dividing by the target
     * is never a division by zero. updatedAtUtc is always overwritten with the current instant.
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
            updatedAtUtc = Instant.now().toString(),
        )
    }

    /**
     * The stored fact key is namespaced per tenant, so each tenant keeps a single context record.
     */
    private fun contextFactId(tenantId: String): String = "calder-context:$tenantId"

    /**
     * Parses an ISO year-month such as "2025-03" after trimming. Any text YearMonth.parse rejects,
     * including blank, falls back to a fixed month rather than failing the request.
     */
    private fun parseYearMonthOrDefault(raw: String): YearMonth {
        return runCatching { YearMonth.parse(raw.trim()) }.getOrElse { YearMonth.of(2026, 10) }
    }

    /**
     * Rounds to two decimals with Math.rint, which sends exact halves to the even neighbour, e.g.
     * 0.125 * 100 = 12.5 becomes 12 and then 0.12. Binary doubles mean some inputs that look like
     * halves are not exact halves.
     */
    private fun round2(value: Double): Double {
        return Math.rint(value * 100.0) / 100.0
    }
}
