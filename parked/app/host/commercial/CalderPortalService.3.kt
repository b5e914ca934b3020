package app.host.commercial

import app.host.commercial.FinanceImportService.StoredRow
import app.host.persistence.Database
import app.host.persistence.Dialect
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import kotlinx.serialization.json.Json

/**
 * Every listSnapshots query filters commercial_decision on this instance id, so decisions stored
 * under any other id are never listed.
 */
private const val CALDER_EXECUTIVE_INSTANCE_ID = "calder-portal-analysis"

class CalderPortalService(
    private val db: Database,
    private val json: Json,
) {
    /**
     * Returns null when no stored snapshot matches the tenant and analysis id.
     */
    fun loadSnapshot(tenantId: String, analysisId: String): CalderAnalysisSnapshotDto? {
        // Blank ids are rejected before any connection is opened, with an
        // IllegalArgumentException.
        require(tenantId.isNotBlank()) { "tenantId is required" }
        require(analysisId.isNotBlank()) { "analysisId is required" }
        return db.withConnection { conn ->
            loadSnapshotOn(tenantId, analysisId, conn)
        }
    }

    /**
     * Returns at most the 25 most recent snapshots for the tenant, newest first.
     */
    fun listSnapshots(tenantId: String): List<CalderAnalysisSnapshotSummaryDto> {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        // T-SQL has no LIMIT clause, so the hosted dialect caps the list with TOP 25 while every
        // other dialect uses LIMIT 25; both return the 25 most recent decisions first.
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
            listSnapshotsOn(sql, tenantId, conn)
        }
    }

    /**
     * Builds a prompt that grounds CALDER's answer in the tenant's current financial figures,
     * forecast, recommendations and knowledge citations, followed by the user's request.
     */
    fun buildConversationGroundingPrompt(tenantId: String, userPrompt: String): String {
        val workspace = loadWorkspace(tenantId)
        val ctx = workspace.context
        val metrics = workspace.currentAnalysis.metrics
        // Only the first three recommendations are included, which keeps the prompt short.
        val recommendations = workspace.currentAnalysis.recommendations.take(3)
        // Index 5 is the sixth forecast month; getOrNull gives null when the forecast has fewer
        // than six entries, and the forecast block is skipped.
        val forecastMonth6 = workspace.currentAnalysis.cashFlowForecast12m.getOrNull(5)
        // With a forecast shorter than twelve entries this is its last month, not month twelve,
        // yet it is still labelled "Month 12" below.
        val forecastMonth12 = workspace.currentAnalysis.cashFlowForecast12m.lastOrNull()

        // A null linear runway is reported as cash-flow positive, and any other value is rounded
        // to two decimals.
        val runwayStr = if (metrics.runwayMonthsLinear != null) "${round2(metrics.runwayMonthsLinear!!).toString()} months (linear)" else "Cash-flow positive (infinite linear runway)"
        // A null compounded runway is read as runway beyond the 12-month forecast window.
        val compoundedRunwayStr = if (metrics.runwayMonthsCompounded != null) "${metrics.runwayMonthsCompounded.toString()} months (compounded forecast)" else "Exceeds 12-month forecast window"

        // The consultation supplies the knowledge citations and data-quality warnings used below;
        // it is built from the same tenant and prompt.
        val consultation = consultCalder(tenantId, userPrompt)

        val sb = StringBuilder()
        sb.appendLine("TENANT FINANCIAL REALITY (CALDER CFO LEDGER, TENANT $tenantId):")
        sb.appendLine("- As-of period: ${ctx.asOfPeriod} | Currency: ${ctx.currency} | Saved context: ${if (workspace.hasSavedContext) "YES" else "DEFAULT BASELINE"}")
        // With no financial model, the basis reads MANUAL_CONTEXT and cash is reported as not
        // verified from the ledger.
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
        // A null break-even period is printed as "beyond 12m".
        sb.appendLine("- Runway: $runwayStr | Forecast runway: $compoundedRunwayStr | Target runway: ${metrics.targetRunwayMonths} months | Break-even period: ${metrics.breakEvenPeriod ?: "beyond 12m"}")

        // The hiring line appears only for a positive planned cost, so zero or negative values
        // leave it out.
        if (ctx.plannedHiringMonthlyCost > 0.0) {
            sb.appendLine("- Planned incremental hiring spend under review: ${ctx.currency} ${formatNumber(ctx.plannedHiringMonthlyCost)}/mo")
        }

        if (forecastMonth6 != null && forecastMonth12 != null) {
            sb.appendLine("- 12-Month Forecast (assuming ${ctx.monthlyRevenueGrowthRatePct}% MoM revenue growth, ${ctx.monthlyOpexGrowthRatePct}% MoM OpEx growth):")
            sb.appendLine("  * Month 6 (${forecastMonth6.period}): Revenue ${ctx.currency} ${formatNumber(forecastMonth6.projectedRevenue)}, Net flow ${ctx.currency} ${formatNumber(forecastMonth6.netCashFlow)}, Ending cash ${ctx.currency} ${formatNumber(forecastMonth6.endingCash)}")
            sb.appendLine("  * Month 12 (${forecastMonth12.period}): Revenue ${ctx.currency} ${formatNumber(forecastMonth12.projectedRevenue)}, Net flow ${ctx.currency} ${formatNumber(forecastMonth12.netCashFlow)}, Ending cash ${ctx.currency} ${formatNumber(forecastMonth12.endingCash)}")
        }

        sb.appendLine("- Priority CFO Recommendations:")
        for ((idx, rec) in recommendations.withIndex()) {
            sb.appendLine("  ${idx + 1}. [${rec.priority}] ${rec.title}: ${rec.summary} (${rec.quantifiedImpact})")
        }

        sb.appendLine("- Canonical CALDER Knowledge Citations to Include:")
        for (c in consultation.knowledgeCitations) {
            sb.appendLine("  * ${c.citationTag}: ${c.title} (${c.excerpt})")
        }

        // The warnings heading is written only when at least one warning exists, so an empty list
        // adds nothing.
        if (consultation.dataQualityAndInconsistencies.isNotEmpty()) {
            sb.appendLine("- Data-Quality & Reconciliation Warnings:")
            for (warn in consultation.dataQualityAndInconsistencies) {
                sb.appendLine("  * $warn")
            }
        }

        // Blank notes are left out so the prompt carries no empty notes line.
        if (ctx.notes.isNotBlank()) {
            sb.appendLine("- Founder/CFO context notes: ${ctx.notes}")
        }
        sb.appendLine()
        sb.appendLine("INSTRUCTIONS FOR CALDER:")
        sb.appendLine("Respond directly as CALDER, COLTER's AI Chief Financial Officer. Ground your answer in the exact numbers above, separate deterministic findings from AI CFO judgement, and cite the relevant [CALDER-KB-... v1.0.0] knowledge tags. Never respond as a generic chatbot.")
        sb.appendLine()
        // The user's request comes last, after the ledger figures and the instructions.
        sb.appendLine("Customer request: $userPrompt")

        return sb.toString()
    }

    /**
     * This returns the consultation's markdown answer, built from the same data as the grounding
     * prompt.
     */
    fun buildDeterministicFallbackResponse(tenantId: String, userPrompt: String): String {
        val consultation = consultCalder(tenantId, userPrompt)
        return consultation.answerMarkdown
    }

    private fun loadSavedContext(tenantId: String): CalderFinancialContextDto? =
        db.withConnection { conn -> loadSavedContextOn(tenantId, conn) }

    private fun persistContextRow(tenantId: String, context: CalderFinancialContextDto) {
        val now = Instant.now().toString()
        // updatedAt is stamped here, and the same timestamp is passed to the write, so the stored
        // JSON and the row agree on the save time.
        val updated = context.copy(updatedAt = now)
        val factId = contextFactId(tenantId)
        val encoded = json.encodeToString(CalderFinancialContextDto.serializer(), updated)
        db.withConnection { conn ->
            persistContextRowOn(now, encoded, factId, tenantId, conn)
        }
    }

    /**
     * Writes the context into the ledger as StoredRow entries under the
     * `calder-portal:{tenantId}` import id.
     */
    private fun syncLedgerRows(tenantId: String, context: CalderFinancialContextDto) {
        val rows = buildStoredRowsFromContext(context)
        val now = Instant.now().toString()
        // Every row synced from the portal shares this per-tenant import id, so one tenant's
        // portal rows are grouped apart from other imports.
        val importId = "calder-portal:$tenantId"
        db.withConnection { conn ->
            syncLedgerRowsOn(rows, tenantId, importId, now, conn)
        }
    }

    private fun buildStoredRowsFromContext(context: CalderFinancialContextDto): List<StoredRow> {
        // An unparseable asOfPeriod falls back to the default month, so every row below shares one
        // valid period even on bad input.
        val period = parseYearMonthOrDefault(context.asOfPeriod).toString()
        // Ledger rows carry a full date, so the month is pinned to its first day; a period of
        // 2024-03 gives 2024-03-01.
        val date = "$period-01"
        val now = Instant.now().toString()
        val rows = mutableListOf<StoredRow>()

        // Each dedupeKey combines the period with a fixed line tag, so saving the same month again
        // maps onto the same eight keys, and a new month yields a fresh set.
        rows += StoredRow(
            rowType = "BALANCE",
            date = date,
            period = period,
            category = "Operating Cash",
            subcategory = "cash",
            memo = "Opening cash on hand ($period)",
            amount = BigDecimal.valueOf(context.cashOnHand).setScale(2, RoundingMode.HALF_UP).toPlainString(),
            currency = context.currency,
            dedupeKey = "calder:$period:cash-balance",
            lineNumber = 1,
            warnings = emptyList(),
            importedAt = now,
        )
        rows += StoredRow(
            rowType = "TRANSACTION",
            date = date,
            period = period,
            category = "Revenue",
            subcategory = "revenue-subscription",
            memo = "Monthly recurring subscription revenue",
            amount = BigDecimal.valueOf(context.monthlyRecurringRevenue).setScale(2, RoundingMode.HALF_UP).toPlainString(),
            currency = context.currency,
            dedupeKey = "calder:$period:revenue-mrr",
            lineNumber = 2,
            warnings = emptyList(),
            importedAt = now,
        )
        rows += StoredRow(
            rowType = "TRANSACTION",
            date = date,
            period = period,
            category = "Revenue",
            subcategory = "revenue-services",
            memo = "Monthly implementation & advisory services revenue",
            amount = BigDecimal.valueOf(context.monthlyServicesRevenue).setScale(2, RoundingMode.HALF_UP).toPlainString(),
            currency = context.currency,
            dedupeKey = "calder:$period:revenue-services",
            lineNumber = 3,
            warnings = emptyList(),
            importedAt = now,
        )
        rows += StoredRow(
            rowType = "TRANSACTION",
            date = date,
            period = period,
            category = "Direct Costs",
            subcategory = "direct-cost-hosting",
            memo = "Direct hosting, inference & delivery COGS",
            amount = BigDecimal.valueOf(context.monthlyDirectCosts).setScale(2, RoundingMode.HALF_UP).toPlainString(),
            currency = context.currency,
            dedupeKey = "calder:$period:direct-cost",
            lineNumber = 4,
            warnings = emptyList(),
            importedAt = now,
        )
        rows += StoredRow(
            rowType = "TRANSACTION",
            date = date,
            period = period,
            category = "Operating Expenses",
            subcategory = "opex-payroll",
            memo = "Monthly payroll & contractor compensation",
            amount = BigDecimal.valueOf(context.monthlyPayrollOpex).setScale(2, RoundingMode.HALF_UP).toPlainString(),
            currency = context.currency,
            dedupeKey = "calder:$period:opex-payroll",
            lineNumber = 5,
            warnings = emptyList(),
            importedAt = now,
        )
        rows += StoredRow(
            rowType = "TRANSACTION",
            date = date,
            period = period,
            category = "Operating Expenses",
            subcategory = "opex-cloud-software",
            memo = "Cloud infrastructure & SaaS tooling",
            amount = BigDecimal.valueOf(context.monthlyCloudAndSoftwareOpex).setScale(2, RoundingMode.HALF_UP).toPlainString(),
            currency = context.currency,
            dedupeKey = "calder:$period:opex-cloud",
            lineNumber = 6,
            warnings = emptyList(),
            importedAt = now,
        )
        rows += StoredRow(
            rowType = "TRANSACTION",
            date = date,
            period = period,
            category = "Operating Expenses",
            subcategory = "opex-sales-marketing",
            memo = "Sales, marketing & customer acquisition",
            amount = BigDecimal.valueOf(context.monthlySalesAndMarketingOpex).setScale(2, RoundingMode.HALF_UP).toPlainString(),
            currency = context.currency,
            dedupeKey = "calder:$period:opex-sm",
            lineNumber = 7,
            warnings = emptyList(),
            importedAt = now,
        )
        rows += StoredRow(
            rowType = "TRANSACTION",
            date = date,
            period = period,
            category = "Operating Expenses",
            subcategory = "opex-general-admin",
            memo = "General, legal, accounting & admin",
            amount = BigDecimal.valueOf(context.monthlyGeneralAndAdminOpex).setScale(2, RoundingMode.HALF_UP).toPlainString(),
            currency = context.currency,
            dedupeKey = "calder:$period:opex-ga",
            lineNumber = 8,
            warnings = emptyList(),
            importedAt = now,
        )
        return rows
    }
}
