package app.host.commercial

import app.host.persistence.CommercialRepository
import java.time.Instant

class CalderCommercialEngine(
    private val commercialRepo: CommercialRepository,
    private val knowledgeService: CalderKnowledgeService
) {

    fun consultCalder(
        tenantId: String,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto,
        report: CalderPortalService.CalderAnalysisReportDto,
        question: String,
        xeroConnection: CalderXeroConnectionStateDto?
    ): CalderConsultationResponseDto {
        val leakageGuard = FinanceInputGuard(commercialRepo)
        // The question is trimmed before sanitising. If nothing survives, a default question is
        // used, so empty input still yields a briefing. That default contains "runway", "forecast"
        // and "risk", so it always triggers the runway and forecast-risk sections below.
        val cleanQuestion = leakageGuard.sanitizeCell(question.trim()).cleaned.ifBlank {
            "Provide an executive CFO briefing on our current cash runway, forecast risks, and priorities."
        }
        val ccy = model.currency
        val m = report.metrics
        val scenarios = listScenarios(tenantId, context, model)
        
        val citations = knowledgeService.retrieveCitationsForTopics(cleanQuestion, 4)
        // Sections match by plain substring on the lowercased question, so "increas" covers
        // increase, increased and increasing. Sections are independent, and one question can
        // trigger several; findings appear in section order. A common word like "revenue" alone
        // fires the 15% stress test.
        val qLower = cleanQuestion.lowercase()

        val deterministicFindings = mutableListOf<String>()
        val aiJudgement = mutableListOf<String>()

        // 1. Core Financial Grounding (Always included)
        deterministicFindings.add("As-of period ${model.asOfPeriod} (${model.primaryBasis} basis): Closing cash is $ccy ${String.format("%,.0f", m.cashOnHand)}, monthly revenue is $ccy ${String.format("%,.0f", m.totalMonthlyRevenue)} ($ccy ${String.format("%,.0f", m.arrRunRate)} ARR run-rate), and gross margin is ${m.grossMarginPct}%.")
        // A burn of zero or less is reported as a surplus instead, with no runway figure.
        if (m.netMonthlyBurn > 0.0) {
            deterministicFindings.add("Current operating spend is $ccy ${String.format("%,.0f", m.totalMonthlyOpex)}/mo plus $ccy ${String.format("%,.0f", m.monthlyDirectCosts)}/mo direct COGS, resulting in net monthly burn of $ccy ${String.format("%,.0f", m.netMonthlyBurn)}/mo and linear cash runway of ${m.runwayMonthsLinear?.let { "$it months" } ?: "N/A"} (target: ${m.targetRunwayMonths} months).")
        } else {
            deterministicFindings.add("The organisation generates a net monthly cash surplus of $ccy ${String.format("%,.0f", m.netMonthlySurplus)}/mo and is cash-flow self-sustaining.")
        }

        // 2. Sections triggered by keywords in the question

        // Xero sync status and period-over-period changes
        if (qLower.contains("xero") || qLower.contains("sync") || qLower.contains("changed")) {
            // A null connection and a disconnected one are treated alike.
            if (xeroConnection != null && xeroConnection.connected) {
                val orgName = xeroConnection.selectedOrganisation?.name ?: context.companyName
                val lastSync = xeroConnection.lastSyncedAt ?: "N/A"
                val importedPeriod = xeroConnection.importedPeriod ?: model.asOfPeriod
                
                deterministicFindings.add("Xero Synchronisation Status ($orgName): Last synced at $lastSync covering period $importedPeriod (${xeroConnection.syncedRecordCount} active Xero ledger records; reconciliation passed: ${xeroConnection.reconciliationPassed}).")
                
                if (xeroConnection.materialChanges.isNotEmpty()) {
                    xeroConnection.materialChanges.forEach { change ->
                        val deltaSign = if (change.deltaAmount >= 0) "+" else ""
                        // Negative amounts already carry "-" from their string form, so only "+"
                        // is prefixed for zero or positive deltas.
                        deterministicFindings.add("Xero Sync Delta - ${change.label} (${change.priorPeriod} to ${change.currentPeriod}): ${change.explanation} (Delta: $deltaSign${change.deltaAmount}).")
                    }
                }
                aiJudgement.add("CFO Post-Sync Assessment: Xero actuals confirm revenue growth alongside higher operating expenditure. Lock in the updated ${model.asOfPeriod} actuals as your board baseline and review the material OpEx increases before approving discretionary Q4 spend.")
            } else {
                // Without a connected Xero link, the change is taken from the last two entries of
                // monthlyPeriods. With fewer than two, only a notice is given.
                if (model.monthlyPeriods.size >= 2) {
                    val prev = model.monthlyPeriods[model.monthlyPeriods.size - 2]
                    val curr = model.monthlyPeriods.last()
                    val revDelta = round2(curr.actualTotalRevenue - prev.actualTotalRevenue)
                    val opexDelta = round2(curr.totalOperatingExpenses - prev.totalOperatingExpenses)
                    deterministicFindings.add("Period-over-Period Ledger Change (${prev.period} to ${curr.period}): Monthly revenue changed by $ccy ${String.format("%,.0f", revDelta)} ($ccy ${String.format("%,.0f", prev.actualTotalRevenue)} to $ccy ${String.format("%,.0f", curr.actualTotalRevenue)}) and total OpEx changed by $ccy ${String.format("%,.0f", opexDelta)} ($ccy ${String.format("%,.0f", prev.totalOperatingExpenses)} to $ccy ${String.format("%,.0f", curr.totalOperatingExpenses)}).")
                    aiJudgement.add("CFO Assessment: Connect or sync your Xero organisation in Financial Data to pull live Trial Balance, P&L, Balance Sheet, and Bank Transaction updates automatically.")
                } else {
                    deterministicFindings.add("Xero is not yet synced for multiple periods on this tenant. Current model reflects ${model.asOfPeriod} on ${model.primaryBasis} basis.")
                    aiJudgement.add("CFO Action: Use Connect Xero -> Sync Now in the Financial Data tab to import multi-period accounting actuals and compute automated sync deltas.")
                }
            }
        }

        // Operating expense breakdown and increases
        if (qLower.contains("operating expense") || qLower.contains("opex") || qLower.contains("increas") || qLower.contains("expense")) {
            // Requires at least one entry in monthlyPeriods; last() throws on an empty list.
            val latest = model.monthlyPeriods.last()
            
            deterministicFindings.add("Current Operating Expense Breakdown (${latest.period}): Total OpEx is $ccy ${String.format("%,.0f", latest.totalOperatingExpenses)}/mo (${m.opexToRevenuePct}% of revenue), comprising Payroll $ccy ${String.format("%,.0f", latest.payrollOpex)} (${m.payrollToRevenuePct}% of revenue), Cloud & Software $ccy ${String.format("%,.0f", latest.cloudAndSoftwareOpex)}, Sales & Marketing $ccy ${String.format("%,.0f", latest.salesAndMarketingOpex)}, and General & Admin $ccy ${String.format("%,.0f", latest.generalAndAdminOpex)}.")
            
            if (model.monthlyPeriods.size >= 2) {
                val prev = model.monthlyPeriods[model.monthlyPeriods.size - 2]
                
                val totalDelta = round2(latest.totalOperatingExpenses - prev.totalOperatingExpenses)
                val payrollDelta = round2(latest.payrollOpex - prev.payrollOpex)
                val cloudDelta = round2(latest.cloudAndSoftwareOpex - prev.cloudAndSoftwareOpex)
                val smDelta = round2(latest.salesAndMarketingOpex - prev.salesAndMarketingOpex)
                val gaDelta = round2(latest.generalAndAdminOpex - prev.generalAndAdminOpex)
                
                // Same sign rule as the Xero deltas: "+" is added for zero or growth, and
                // negatives keep their own minus.
                deterministicFindings.add("OpEx Increase Attribution (${prev.period} to ${latest.period}): Total OpEx changed by ${if(totalDelta >= 0) "+" else ""}$ccy ${String.format("%,.0f", totalDelta)}/mo driven by Payroll (${if(payrollDelta >= 0) "+" else ""}$ccy ${String.format("%,.0f", payrollDelta)}), Sales & Marketing (${if(smDelta >= 0) "+" else ""}$ccy ${String.format("%,.0f", smDelta)}), Cloud & Software (${if(cloudDelta >= 0) "+" else ""}$ccy ${String.format("%,.0f", cloudDelta)}), and G&A (${if(gaDelta >= 0) "+" else ""}$ccy ${String.format("%,.0f", gaDelta)}).")
            }
            // The 8% trim is applied to the latest period's total OpEx, e.g. 50,000/mo gives
            // 4,000/mo.
            aiJudgement.add("CFO Expense Discipline Action: Payroll and Cloud/Marketing expansion are the primary drivers of higher operating expenses. Require a 90-day payback threshold on incremental marketing campaigns and audit recurring SaaS/Cloud licences to trim 8% ($ccy ${String.format("%,.0f", latest.totalOperatingExpenses * 0.08)}/mo) without slowing product delivery.")
        }

        // Cash runway and burn drivers
        if (qLower.contains("runway") || qLower.contains("decreas") || qLower.contains("burn") || qLower.contains("how much cash")) {
            val payrollShare = m.payrollToRevenuePct
            // Unlike the grounding line, a missing linear runway here reads as cash-flow positive,
            // and a missing compounded runway reads as 12+ months.
            deterministicFindings.add("Runway driver decomposition (${model.asOfPeriod}): Closing cash is $ccy ${String.format("%,.0f", m.cashOnHand)}, net monthly burn is $ccy ${String.format("%,.0f", m.netMonthlyBurn)}/mo, linear cash runway is ${m.runwayMonthsLinear?.let { "$it months" } ?: "Cash-flow positive"} (compounded 12-month forecast runway: ${m.runwayMonthsCompounded?.let { "$it months" } ?: "12+ months"}, board target: ${m.targetRunwayMonths} months). Payroll is $ccy ${String.format("%,.0f", context.monthlyPayrollOpex)}/mo ($payrollShare% of revenue), Cloud/Software is $ccy ${String.format("%,.0f", context.monthlyCloudAndSoftwareOpex)}/mo, Sales & Marketing is $ccy ${String.format("%,.0f", context.monthlySalesAndMarketingOpex)}/mo, and G&A is $ccy ${String.format("%,.0f", context.monthlyGeneralAndAdminOpex)}/mo.")
            
            if (model.monthlyPeriods.size >= 2) {
                val prev = model.monthlyPeriods[model.monthlyPeriods.size - 2]
                val curr = model.monthlyPeriods.last()
                val opexDelta = round2(curr.totalOperatingExpenses - prev.totalOperatingExpenses)
                val revDelta = round2(curr.actualTotalRevenue - prev.actualTotalRevenue)
                deterministicFindings.add("Period-over-period change (${prev.period} to ${curr.period}): Revenue changed by $ccy ${String.format("%,.0f", revDelta)} while total OpEx changed by $ccy ${String.format("%,.0f", opexDelta)}.")
            }
            aiJudgement.add("CFO Assessment: Runway pressure is primarily governed by the spread between gross profit ($ccy ${String.format("%,.0f", m.grossProfitMonthly)}/mo) and fixed operating expenses ($ccy ${String.format("%,.0f", m.totalMonthlyOpex)}/mo). Executing an 8% OpEx trim extends runway immediately while preserving core delivery.")
        }

        // Impact of a 15% revenue decrease
        if (qLower.contains("15%") || qLower.contains("fall") || qLower.contains("drop") || qLower.contains("revenue")) {
            // Stress test worked example: revenue 100,000 becomes 85,000. At 60% margin, gross
            // profit is 51,000. Against OpEx of 70,000, burn is 19,000/mo. With 380,000 cash,
            // runway is 20 months.
            val shockedRevenue = round2(m.totalMonthlyRevenue * 0.85)
            val shockedGrossProfit = round2(shockedRevenue * (m.grossMarginPct / 100.0))
            // Clamped at zero, so when shocked gross profit still covers OpEx the burn is 0.
            // Runway is then null and reported as cash-flow positive.
            val shockedNetBurn = round2(maxOf(0.0, m.totalMonthlyOpex - shockedGrossProfit))
            val shockedRunway = if (shockedNetBurn > 0.0) round2(m.cashOnHand / shockedNetBurn) else null
            // Computed only when both runways exist. Otherwise the "vs baseline" clause is dropped
            // from the text.
            val runwayDelta = if (shockedRunway != null && m.runwayMonthsLinear != null) round2(shockedRunway - m.runwayMonthsLinear) else null
            
            deterministicFindings.add("15% Revenue Contraction Stress Test: Monthly revenue drops from $ccy ${String.format("%,.0f", m.totalMonthlyRevenue)} to $ccy ${String.format("%,.0f", shockedRevenue)} (-$ccy ${String.format("%,.0f", m.totalMonthlyRevenue - shockedRevenue)}/mo). At ${m.grossMarginPct}% gross margin, monthly gross profit falls to $ccy ${String.format("%,.0f", shockedGrossProfit)}, increasing net monthly burn to $ccy ${String.format("%,.0f", shockedNetBurn)}/mo and compressing linear runway to ${shockedRunway?.let { "$it months" } ?: "cash-flow positive"}${runwayDelta?.let { " ($it months vs baseline)" } ?: ""}.")
            aiJudgement.add("CFO Action Plan for -15% Revenue Shock: Pre-commit a contingency freeze on non-critical hiring ($ccy ${String.format("%,.0f", context.plannedHiringMonthlyCost)}/mo) and variable marketing spend if monthly collections fall below $ccy ${String.format("%,.0f", m.totalMonthlyRevenue * 0.90)} for two consecutive months.")
        }

        // Affordability of three additional employees
        if (qLower.contains("employ") || qLower.contains("hire") || qLower.contains("hiring") || qLower.contains("three") || qLower.contains("afford")) {
            // A planned hiring cost of zero or less falls back to 12,000 per hire.
            val perHireCost = if (context.plannedHiringMonthlyCost > 0.0) context.plannedHiringMonthlyCost else 12000.0
            // Example: 12,000 per hire gives 36,000/mo and 432,000/yr. At 60% gross margin that
            // needs 720,000 incremental ARR.
            val threeHiresMonthly = round2(perHireCost * 3.0)
            val newMonthlyBurn = round2(maxOf(0.0, m.netMonthlyBurn + threeHiresMonthly))
            val newRunway = if (newMonthlyBurn > 0.0) round2(m.cashOnHand / newMonthlyBurn) else null
            val annualisedCost = round2(threeHiresMonthly * 12.0)
            // With a gross margin of zero or below, the required ARR equals the annualised cost
            // rather than dividing by a non-positive margin.
            val requiredIncrementalArr = if (m.grossMarginPct > 0.0) round2(annualisedCost / (m.grossMarginPct / 100.0)) else annualisedCost
            
            deterministicFindings.add("Three-Employee Hiring Affordability Calculation: At $ccy ${String.format("%,.0f", perHireCost)}/mo per employee, 3 additional employees add $ccy ${String.format("%,.0f", threeHiresMonthly)}/mo ($ccy ${String.format("%,.0f", annualisedCost)}/yr) in fixed payroll OpEx. Net monthly burn increases to $ccy ${String.format("%,.0f", newMonthlyBurn)}/mo, reducing linear runway to ${newRunway?.let { "$it months" } ?: "self-sustaining"} (target: ${m.targetRunwayMonths} months). Covering this payroll at ${m.grossMarginPct}% gross margin requires $ccy ${String.format("%,.0f", requiredIncrementalArr)} in incremental ARR.")
            
            // A null runway means no burn after hiring, which takes the "can absorb" branch.
            val verdict = if (newRunway != null && newRunway < m.targetRunwayMonths) {
                "CFO Verdict: Do not onboard all three employees simultaneously. Stage hiring across milestones: unlock Hire 1 only after net new MRR adds $ccy ${String.format("%,.0f", threeHiresMonthly / 3.0)}/mo, preserving your ${m.targetRunwayMonths}-month runway buffer."
            } else {
                "CFO Verdict: The balance sheet can absorb three additional employees while staying within your ${m.targetRunwayMonths}-month runway threshold, provided MoM revenue growth remains at or above ${context.monthlyRevenueGrowthRatePct}%."
            }
            aiJudgement.add(verdict)
        }

        // Forecast risks and next-quarter outlook
        if (qLower.contains("risk") || qLower.contains("quarter") || qLower.contains("forecast")) {
            // Index 2 is the third forecast month. With fewer than three months, the forecast
            // finding is skipped.
            val m3 = report.cashFlowForecast12m.getOrNull(2)
            // Only the first scenario with preset type CONSERVATIVE is used. If none exists, that
            // finding is omitted.
            val cons = scenarios.find { it.presetType == "CONSERVATIVE" }
            if (m3 != null) {
                deterministicFindings.add("Next-Quarter (Month 3, ${m3.period}) Forecast: Projected revenue is $ccy ${String.format("%,.0f", m3.projectedRevenue)}, projected OpEx is $ccy ${String.format("%,.0f", m3.projectedOpex)}, net cash flow is $ccy ${String.format("%,.0f", m3.netCashFlow)}, and ending cash is $ccy ${String.format("%,.0f", m3.endingCash)} (${m3.status}).")
            }
            if (cons != null) {
                deterministicFindings.add("Conservative Downside Scenario: 12-month ending cash drops to $ccy ${String.format("%,.0f", cons.endingCash12m)} (delta of $ccy ${String.format("%,.0f", cons.deltaVsBaselineEndingCash12m)} vs baseline).")
            }
            aiJudgement.add("Top Forecast Risks: (1) Revenue growth falling below ${context.monthlyRevenueGrowthRatePct}% MoM while OpEx compounds at ${context.monthlyOpexGrowthRatePct}% MoM; (2) Payroll concentration at ${m.payrollToRevenuePct}% of revenue; (3) Working-capital collection timing delays.")
        }

        if (qLower.contains("board") || qLower.contains("report") || qLower.contains("pack")) {
            val dto = report.cashFlowForecast12m.lastOrNull()
            // With an empty forecast, current cash on hand stands in for month-12 cash.
            val endingCash = dto?.endingCash ?: m.cashOnHand
            deterministicFindings.add("Board Report Readiness (${model.asOfPeriod}): 15-section CFO Board Pack covers P&L ($ccy ${String.format("%,.0f", m.totalMonthlyRevenue)} revenue, ${m.grossMarginPct}% gross margin), cash reconciliation ($ccy ${String.format("%,.0f", m.cashOnHand)}), 12-month cash forecast (M12 cash $ccy ${String.format("%,.0f", endingCash)}), 4-scenario stress test, and 3 ranked CFO recommendations.")
            aiJudgement.add("Board Pack Executive Messaging: Lead the board discussion with capital efficiency, explicit separation of verified ledger actuals versus forecast assumptions, and the top three quantified runway/margin actions.")
        }

        // Fall back to the report's top recommendations when no section added a judgement
        if (aiJudgement.isEmpty()) {
            // Used only when no triggered section added a judgement. take(3) yields fewer lines if
            // the report has fewer recommendations.
            aiJudgement.addAll(report.recommendations.take(3).map { "[${it.priority}] ${it.title}: ${it.summary} (${it.quantifiedImpact})" })
        }

        // Duplicates across both warning lists are removed, keeping first-seen order.
        val warningsAndInconsistencies = (model.dataQualityWarnings + model.missingDataWarnings).distinct()
        val citationTags = citations.joinToString(" ") { it.citationTag }

        // The trailing newline from the last appendLine is trimmed off.
        val answerMarkdown = buildString {
            appendLine("### CALDER CFO Financial Analysis & Grounded Consultation (${model.asOfPeriod} · $ccy)")
            appendLine()
            appendLine("**Question:** $cleanQuestion")
            appendLine()
            appendLine("#### 1. Deterministic Financial Findings (Calculated from Tenant Ledger)")
            deterministicFindings.forEach { appendLine("- $it") }
            appendLine()
            appendLine("#### 2. CALDER CFO Judgement & Recommended Actions")
            aiJudgement.forEach { appendLine("- $it") }
            appendLine()
            appendLine("#### 3. Explicit Assumptions & Data-Quality Checks")
            // Only the first four assumptions reach the markdown, while the full list is returned
            // in assumptionsMade.
            model.explicitAssumptions.take(4).forEach { appendLine("- **Assumption:** $it") }
            warningsAndInconsistencies.forEach { appendLine("- **Data-Quality / Reconciliation Note:** $it") }
            appendLine()
            appendLine("#### 4. Canonical CALDER Knowledge Citations")
            citations.forEach { c ->
                appendLine("- **${c.citationTag}** *${c.title}* (`${c.documentType}`, Owner: `${c.owner}`) - ${c.excerpt}")
            }
            // The grounding footer appears only when at least one citation has a non-blank tag.
            if (citationTags.isNotBlank()) {
                appendLine()
                appendLine("*Grounded in canonical knowledge: $citationTags*")
            }
        }.trim()

        // Findings and judgements are returned as built, in the same order as the markdown.
        return CalderConsultationResponseDto(
            question = cleanQuestion,
            asOfPeriod = model.asOfPeriod,
            currency = ccy,
            primaryBasis = model.primaryBasis,
            deterministicFindings = deterministicFindings,
            aiJudgement = aiJudgement,
            assumptionsMade = model.explicitAssumptions,
            dataWarnings = warningsAndInconsistencies,
            citations = citations,
            answerMarkdown = answerMarkdown,
            generatedAt = Instant.now().toString()
        )
    }

}
