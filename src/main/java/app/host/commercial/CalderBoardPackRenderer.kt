/*
 * Builds a board financial pack as a single XHTML string and turns it into a PDF. renderHtml reads
 * the pack summary, the financial context, the structured model, the analysis report and the
 * scenario list. It writes inline CSS, a cover header, five KPI tiles and fifteen numbered
 * sections, in a fixed order, into one StringBuilder. renderPdf calls renderHtml, hands the markup
 * to OpenHTMLtoPDF, then reopens the bytes with PDFBox only to count pages. Each section sits
 * between an appendSectionHeader and appendSectionFooter pair, free-text fields pass through
 * escapeXml, and amounts go through money or moneySigned using the symbol from currencySymbol; the
 * class keeps no state between calls.
 */
package app.host.commercial

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder
import org.apache.pdfbox.pdmodel.PDDocument
import java.io.ByteArrayOutputStream

/**
 * Assembles a Board Financial Pack from the CALDER structured model and renders it to
 * self-contained HTML and a PDF (via OpenHTMLtoPDF).
 *
 * All numbers in the pack are taken from the [CalderFinancialModelDto],
 * [CalderPortalService.CalderFinancialContextDto] and [CalderPortalService.CalderAnalysisReportDto].
 * The pack has a fixed 15-section structure.
 */
class CalderBoardPackRenderer {

    // ----------------------------------------------------------------------------------------------
    // Render result
    // ----------------------------------------------------------------------------------------------

    data class RenderedBoardPack(
        val html: String,
        val pdfBytes: ByteArray,
        val pageCount: Int,
    )

    // ----------------------------------------------------------------------------------------------
    // Public API
    // ----------------------------------------------------------------------------------------------

    /**
     * Renders the full 15-section HTML. Every section draws from the model and report values
     * resolved for this account, currency and reporting period.
     */
    fun renderHtml(
        pack: CalderBoardPackSummaryDto,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto,
        report: CalderPortalService.CalderAnalysisReportDto,
        scenarios: List<CalderScenarioDto>,
        boardNotes: String?,
    ): String {
        /**
         * The currency comes from the pack, not the model, and is resolved to a symbol once so
         * that every amount in the document carries the same prefix.
         */
        val ccy = pack.currency
        val sym = currencySymbol(ccy)
        /**
         * Most headline figures come from the report metrics, while the revenue split and the OpEx
         * categories in Sections 3 and 5 come from the context DTO.
         */
        val m = report.metrics
        /**
         * This is null when the model has no monthly periods; Section 6 then falls back to
         * metric-derived inflows and outflows.
         */
        val latestPeriod = model.monthlyPeriods.lastOrNull()

        /**
         * A null linear runway is shown as "Cash-flow positive". Otherwise one decimal is kept, so
         * 7.24 becomes "7.2 months"; the decimal separator follows the JVM default locale.
         */
        val runwayDisplay = m.runwayMonthsLinear?.let { "%.1f".format(it) + " months" } ?: "Cash-flow positive"
        /**
         * Zero burn counts as a surplus. The label chosen here must agree with the value picked in
         * the fourth KPI tile.
         */
        val burnDisplay = if (m.netMonthlyBurn > 0) "Net Monthly Burn" else "Net Cash Surplus"

        return buildString {
            append("<!DOCTYPE html>\n")
            // The XHTML namespace and the self-closed meta tag keep the document well-formed XML,
            // which the PDF renderer requires when it parses the markup.
            append("<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\">\n")
            append("<head>\n")
            append("<meta charset=\"UTF-8\" />\n")
            append("<title>${escapeXml(pack.title)}</title>\n")
            append("<style type=\"text/css\">\n")
            // @page sets the PDF sheet size and margins. page-break-inside: avoid on section-block
            // asks the renderer to keep each section on one page where it fits. The page-break
            // class is used by empty divs before Sections 7 and 11, and each kpi-card takes 20% so
            // that the five tiles share one row.
            append(
                """
                @page {
                    size: A4 portrait;
                    margin: 18mm 16mm 18mm 16mm;
                }
                body {
                    font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, Helvetica, Arial, sans-serif;
                    color: #0f172a;
                    background-color: #ffffff;
                    font-size: 10pt;
                    line-height: 1.45;
                    margin: 0;
                    padding: 0;
                }
                .board-pack-container {
                    max-width: 960px;
                    margin: 0 auto;
                    padding: 16px;
                }
                .brand-header {
                    background-color: #0b132b;
                    color: #f8fafc;
                    padding: 22px 24px;
                    border-radius: 8px;
                    margin-bottom: 18px;
                }
                .brand-eyebrow {
                    font-size: 8.5pt;
                    letter-spacing: 1.5px;
                    text-transform: uppercase;
                    color: #93c5fd;
                    margin: 0 0 6px 0;
                }
                .brand-title {
                    font-size: 20pt;
                    font-weight: 700;
                    margin: 0 0 6px 0;
                    color: #ffffff;
                }
                .brand-subtitle {
                    font-size: 10pt;
                    color: #cbd5e1;
                    margin: 0;
                }
                .kpi-table {
                    width: 100%;
                    border-collapse: separate;
                    border-spacing: 8px;
                    margin-bottom: 16px;
                }
                .kpi-card {
                    background-color: #f8fafc;
                    border: 1px solid #cbd5e1;
                    border-radius: 6px;
                    padding: 10px 12px;
                    width: 20%;
                    vertical-align: top;
                }
                .kpi-label {
                    font-size: 8pt;
                    text-transform: uppercase;
                    color: #475569;
                    margin: 0 0 4px 0;
                }
                .kpi-value {
                    font-size: 13pt;
                    font-weight: 700;
                    color: #0f172a;
                    margin: 0 0 2px 0;
                }
                .kpi-sub {
                    font-size: 8pt;
                    color: #64748b;
                    margin: 0;
                }
                .section-block {
                    border: 1px solid #e2e8f0;
                    border-radius: 6px;
                    padding: 14px 16px;
                    margin-bottom: 14px;
                    page-break-inside: avoid;
                }
                .page-break {
                    page-break-before: always;
                }
                .section-header {
                    border-bottom: 1px solid #e2e8f0;
                    padding-bottom: 6px;
                    margin-bottom: 10px;
                }
                .section-num {
                    font-size: 8pt;
                    font-weight: 700;
                    color: #1d4ed8;
                    text-transform: uppercase;
                    letter-spacing: 1px;
                }
                .section-title {
                    font-size: 12.5pt;
                    font-weight: 700;
                    color: #0f172a;
                    margin: 2px 0 0 0;
                }
                table.data-table {
                    width: 100%;
                    border-collapse: collapse;
                    margin-top: 8px;
                    font-size: 9pt;
                }
                table.data-table th {
                    background-color: #f1f5f9;
                    color: #1e293b;
                    text-align: left;
                    padding: 6px 8px;
                    border-bottom: 2px solid #cbd5e1;
                    font-weight: 600;
                }
                table.data-table td {
                    padding: 6px 8px;
                    border-bottom: 1px solid #e2e8f0;
                    vertical-align: top;
                }
                table.data-table td.num, table.data-table th.num {
                    text-align: right;
                    font-variant-numeric: tabular-nums;
                }
                .bar-track {
                    width: 100%;
                    background-color: #e2e8f0;
                    height: 10px;
                    border-radius: 4px;
                    overflow: hidden;
                }
                .bar-fill {
                    background-color: #1e3a8a;
                    height: 10px;
                }
                .badge-p0 {
                    background-color: #fee2e2;
                    color: #991b1b;
                    padding: 2px 6px;
                    border-radius: 4px;
                    font-weight: 700;
                    font-size: 8pt;
                }
                .badge-p1 {
                    background-color: #fef3c7;
                    color: #92400e;
                    padding: 2px 6px;
                    border-radius: 4px;
                    font-weight: 700;
                    font-size: 8pt;
                }
                .badge-p2 {
                    background-color: #dbeafe;
                    color: #1e40af;
                    padding: 2px 6px;
                    border-radius: 4px;
                    font-weight: 700;
                    font-size: 8pt;
                }
                ul.compact-list {
                    margin: 6px 0;
                    padding-left: 18px;
                }
                ul.compact-list li {
                    margin-bottom: 4px;
                }
                .footer-note {
                    margin-top: 18px;
                    padding-top: 10px;
                    border-top: 1px solid #cbd5e1;
                    font-size: 8pt;
                    color: #64748b;
                    text-align: center;
                }
                """.trimIndent()
            ); append("\n")
            append("</style>\n")
            append("</head>\n")
            append("<body>\n")
            // This container div stays open until the closing tag written after the footer note.
            append("<div class=\"board-pack-container\">\n")

            // ----- Cover page header ----------------------------------------------------------
            append("<div class=\"brand-header\">\n")
            // Fixed branding text is written without escaping because it contains no markup
            // characters.
            append("<p class=\"brand-eyebrow\">COLTER AI EXECUTIVE SUITE · CALDER CHIEF FINANCIAL OFFICER</p>\n")
            append("<h1 class=\"brand-title\">${escapeXml(pack.title)}</h1>\n")
            // The "Latest Sync" segment is left out entirely when latestCompletedSyncAt is null,
            // instead of printing an empty value.
            append("<p class=\"brand-subtitle\">Company: ${escapeXml(pack.companyName)} · Period: ${escapeXml(pack.reportingPeriod)} · Currency: ${escapeXml(ccy)} (${escapeXml(sym)}) · Data Source: ${escapeXml(pack.dataSourceIndicator)}${pack.latestCompletedSyncAt?.let { " · Latest Sync: ${escapeXml(it)}" } ?: ""} · Generated: ${escapeXml(pack.generatedAt)}</p>\n")
            append("</div>\n")

            // KPI tiles row
            append("<table class=\"kpi-table\"><tr>\n")
            // The five tiles form a single table row. Each money() value already carries the
            // currency symbol, so no symbol is added here.
            append("<td class=\"kpi-card\"><p class=\"kpi-label\">Closing Cash</p><p class=\"kpi-value\">${money(m.cashOnHand, sym)}</p><p class=\"kpi-sub\">Health: ${escapeXml(m.healthStatus)}</p></td>\n")
            append("<td class=\"kpi-card\"><p class=\"kpi-label\">Monthly Revenue</p><p class=\"kpi-value\">${money(m.totalMonthlyRevenue, sym)}</p><p class=\"kpi-sub\">ARR: ${money(m.arrRunRate, sym)}</p></td>\n")
            append("<td class=\"kpi-card\"><p class=\"kpi-label\">Gross Margin</p><p class=\"kpi-value\">${"%.1f".format(m.grossMarginPct)}%</p><p class=\"kpi-sub\">GP: ${money(m.grossProfitMonthly, sym)}/mo</p></td>\n")
            // The amount matches the label from burnDisplay. With burn 12,000 the tile shows
            // 12,000; with burn 0 and surplus 3,000 it shows 3,000 under "Net Cash Surplus".
            append("<td class=\"kpi-card\"><p class=\"kpi-label\">$burnDisplay</p><p class=\"kpi-value\">${money(if (m.netMonthlyBurn > 0) m.netMonthlyBurn else m.netMonthlySurplus, sym)}</p><p class=\"kpi-sub\">OpEx: ${money(m.totalMonthlyOpex, sym)}/mo</p></td>\n")
            // A null break-even period is shown as "Beyond 12m", the same wording Section 9 uses
            // for scenarios.
            append("<td class=\"kpi-card\"><p class=\"kpi-label\">Cash Runway</p><p class=\"kpi-value\">${escapeXml(runwayDisplay)}</p><p class=\"kpi-sub\">Break-even: ${escapeXml(m.breakEvenPeriod ?: "Beyond 12m")}</p></td>\n")
            append("</tr></table>\n")

            // ----- Executive Summary (Section 1) ----------------------------------------------
            appendSectionHeader(sb = this, number = 1, titleHtml = "Executive Summary")
            // The pack's own Section 1 summary is preferred. The report's executive summary is
            // used when no entry numbered 1 exists or its summary resolves to null.
            val section1 = pack.sections.find { it.sectionNumber == 1 }
            append("<p>${escapeXml(section1?.summary ?: report.executiveSummary)}</p>\n")
            // Add board commentary if provided
            if (!boardNotes.isNullOrBlank()) {
                append("<p><strong>CFO Board Commentary:</strong> ${escapeXml(boardNotes)}</p>\n")
            }
            appendSectionFooter(this)

            // ----- Reporting Period, Data Source & Sync Provenance (Section 2) ----------------
            appendSectionHeader(sb = this, number = 2, titleHtml = "Reporting Period, Data Source &amp; Sync Provenance")
            // A null sync time reads "Manual / CSV Ledger". Periods are listed in model order, and
            // the count is the number of monthly rows, not distinct months.
            append("<p>Reporting Period: <strong>${escapeXml(pack.reportingPeriod)}</strong> · Data Source Indicator: <strong>${escapeXml(pack.dataSourceIndicator)}</strong> · Primary Data Basis: <strong>${escapeXml(model.primaryBasis)}</strong> · Latest Completed Sync: <strong>${escapeXml(pack.latestCompletedSyncAt ?: "Manual / CSV Ledger")}</strong> · Reporting Currency: <strong>${escapeXml(ccy)} (${escapeXml(sym)})</strong> · Periods in Ledger: <strong>${model.monthlyPeriods.size}</strong> (${escapeXml(model.monthlyPeriods.joinToString(", ") { it.period })}).</p>\n")
            // The change list appears only when there is at least one entry. The "(prior to
            // current)" range is added to its heading only when a prior period is known.
            if (pack.changesSincePriorPeriod.isNotEmpty()) {
                append("<p><strong>Financial Changes Since Prior Reporting Period${pack.priorReportingPeriod?.let { " (${escapeXml(it)} to ${escapeXml(pack.reportingPeriod)})" } ?: ""}:</strong></p>\n")
                append("<ul class=\"compact-list\">\n")
                for (chg in pack.changesSincePriorPeriod) {
                    append("<li>${escapeXml(chg)}</li>\n")
                }
                append("</ul>\n")
            }
            appendSectionFooter(this)

            // ----- Financial Performance Summary / P&L (Section 3) ----------------------------
            appendSectionHeader(sb = this, number = 3, titleHtml = "Financial Performance Summary (P&amp;L)")
            append("<table class=\"data-table\">\n")
            append("<thead><tr><th>Line Item</th><th class=\"num\">Current Period (${escapeXml(pack.reportingPeriod)})</th><th class=\"num\">% of Revenue</th><th>Basis / Notes</th></tr></thead>\n")
            append("<tbody>\n")
            // Clamping the divisor to 1 avoids dividing by zero on a zero-revenue period. With
            // revenue 0 and MRR 0, the row reads 0.0% rather than NaN; percentages are distorted
            // only for revenue below 1.
            val totalRev = m.totalMonthlyRevenue.coerceAtLeast(1.0)
            // The MRR and services rows use context amounts, while the total and the divisor use
            // metrics, so these two percentages add to 100 only when the context split sums to
            // m.totalMonthlyRevenue.
            append("<tr><td>Recurring Revenue (MRR)</td><td class=\"num\">${money(context.monthlyRecurringRevenue, sym)}</td><td class=\"num\">${"%.1f".format(context.monthlyRecurringRevenue / totalRev * 100)}%</td><td>Subscription / contracted revenue</td></tr>\n")
            append("<tr><td>Services &amp; Other Revenue</td><td class=\"num\">${money(context.monthlyServicesRevenue, sym)}</td><td class=\"num\">${"%.1f".format(context.monthlyServicesRevenue / totalRev * 100)}%</td><td>Advisory / non-recurring revenue</td></tr>\n")
            // The total row's 100.0% is a literal, not computed.
            append("<tr><td><strong>Total Monthly Revenue</strong></td><td class=\"num\"><strong>${money(m.totalMonthlyRevenue, sym)}</strong></td><td class=\"num\"><strong>100.0%</strong></td><td>ARR Run-Rate: ${money(m.arrRunRate, sym)}</td></tr>\n")
            // Cost rows wrap a positive money() value in parentheses to show it as a deduction.
            // The percentage beside it is also positive.
            append("<tr><td>Cost of Goods Sold (COGS)</td><td class=\"num\">(${money(m.monthlyDirectCosts, sym)})</td><td class=\"num\">${"%.1f".format(m.monthlyDirectCosts / totalRev * 100)}%</td><td>Direct hosting, inference &amp; delivery</td></tr>\n")
            append("<tr><td><strong>Gross Profit</strong></td><td class=\"num\"><strong>${money(m.grossProfitMonthly, sym)}</strong></td><td class=\"num\"><strong>${"%.1f".format(m.grossMarginPct)}%</strong></td><td>Gross Margin</td></tr>\n")
            // OpEx uses the precomputed opexToRevenuePct rather than dividing by totalRev, unlike
            // the rows above.
            append("<tr><td>Total Operating Expenses (OpEx)</td><td class=\"num\">(${money(m.totalMonthlyOpex, sym)})</td><td class=\"num\">${"%.1f".format(m.opexToRevenuePct)}%</td><td>Payroll, Cloud, S&amp;M, G&amp;A</td></tr>\n")
            // Example: gross profit 40,000 minus OpEx 55,000 gives -15,000. That shows as
            // "-A$15,000" at -15.0% of 100,000 revenue, labelled "Net operating burn"; exactly
            // zero counts as a surplus.
            val netOperating = m.grossProfitMonthly - m.totalMonthlyOpex
            append("<tr><td><strong>Net Operating Result (EBITDA Proxy)</strong></td><td class=\"num\"><strong>${moneySigned(netOperating, sym)}</strong></td><td class=\"num\"><strong>${"%.1f".format(netOperating / totalRev * 100)}%</strong></td><td>${if (netOperating >= 0) "Operating surplus" else "Net operating burn"}</td></tr>\n")
            append("</tbody></table>\n")
            appendSectionFooter(this)

            // ----- Revenue & Gross Margin Analysis (Section 4) --------------------------------
            appendSectionHeader(sb = this, number = 4, titleHtml = "Revenue &amp; Gross Margin Analysis")
            append("<p>Total revenue for ${escapeXml(pack.reportingPeriod)} is <strong>${money(m.totalMonthlyRevenue, sym)}</strong> (${money(m.arrRunRate, sym)} annualised run-rate), yielding a gross profit of <strong>${money(m.grossProfitMonthly, sym)}</strong> at a <strong>${"%.1f".format(m.grossMarginPct)}%</strong> gross margin after direct delivery costs of ${money(m.monthlyDirectCosts, sym)}.</p>\n")
            // The per-period trend table is drawn only with two or more periods. A single-period
            // ledger gets just the narrative sentence above.
            if (model.monthlyPeriods.size > 1) {
                append("<table class=\"data-table\"><thead><tr><th>Period</th><th class=\"num\">Recurring Rev</th><th class=\"num\">Services Rev</th><th class=\"num\">Total Revenue</th><th class=\"num\">COGS</th><th class=\"num\">Gross Margin</th><th class=\"num\">MoM Growth</th></tr></thead><tbody>\n")
                for (p in model.monthlyPeriods) {
                    // A null month-on-month growth, as expected for the first period, prints "-".
                    append("<tr><td>${escapeXml(p.period)}</td><td class=\"num\">${money(p.actualRecurringRevenue, sym)}</td><td class=\"num\">${money(p.actualServicesRevenue, sym)}</td><td class=\"num\">${money(p.actualTotalRevenue, sym)}</td><td class=\"num\">${money(p.costOfGoodsSold, sym)}</td><td class=\"num\">${"%.1f".format(p.grossMarginPct)}%</td><td class=\"num\">${p.revenueMoMGrowthPct?.let { "%.1f".format(it) + "%" } ?: "-"}</td></tr>\n")
                }
                append("</tbody></table>\n")
            }
            appendSectionFooter(this)

            // ----- Operating Expense Analysis (Section 5) -------------------------------------
            appendSectionHeader(sb = this, number = 5, titleHtml = "Operating Expense (OpEx) Analysis")
            append("<table class=\"data-table\"><thead><tr><th>Expense Category</th><th class=\"num\">Monthly Spend</th><th class=\"num\">Share of OpEx</th><th class=\"num\">% of Revenue</th></tr></thead><tbody>\n")
            // The OpEx total is clamped the same way as revenue. Category shares divide by this
            // total, and "% of Revenue" divides by totalRev.
            val opexTotal = m.totalMonthlyOpex.coerceAtLeast(1.0)
            // The payroll row uses the precomputed payrollToRevenuePct, while the other three
            // categories derive their revenue share here.
            append("<tr><td>Payroll &amp; Contractor Compensation</td><td class=\"num\">${money(context.monthlyPayrollOpex, sym)}</td><td class=\"num\">${"%.1f".format(context.monthlyPayrollOpex / opexTotal * 100)}%</td><td class=\"num\">${"%.1f".format(m.payrollToRevenuePct)}%</td></tr>\n")
            append("<tr><td>Cloud Infrastructure &amp; Software</td><td class=\"num\">${money(context.monthlyCloudAndSoftwareOpex, sym)}</td><td class=\"num\">${"%.1f".format(context.monthlyCloudAndSoftwareOpex / opexTotal * 100)}%</td><td class=\"num\">${"%.1f".format(context.monthlyCloudAndSoftwareOpex / totalRev * 100)}%</td></tr>\n")
            append("<tr><td>Sales &amp; Marketing</td><td class=\"num\">${money(context.monthlySalesAndMarketingOpex, sym)}</td><td class=\"num\">${"%.1f".format(context.monthlySalesAndMarketingOpex / opexTotal * 100)}%</td><td class=\"num\">${"%.1f".format(context.monthlySalesAndMarketingOpex / totalRev * 100)}%</td></tr>\n")
            append("<tr><td>General &amp; Administrative (G&amp;A)</td><td class=\"num\">${money(context.monthlyGeneralAndAdminOpex, sym)}</td><td class=\"num\">${"%.1f".format(context.monthlyGeneralAndAdminOpex / opexTotal * 100)}%</td><td class=\"num\">${"%.1f".format(context.monthlyGeneralAndAdminOpex / totalRev * 100)}%</td></tr>\n")
            append("</tbody></table>\n")
            appendSectionFooter(this)

            // ----- Cash Position, Reconciliation & Working Capital (Section 6) ----------------
            appendSectionHeader(sb = this, number = 6, titleHtml = "Cash Position, Reconciliation &amp; Runway")
            // A missing opening cash figure prints "Not separately reported". Without a latest
            // period, inflows fall back to monthly revenue and outflows to direct costs plus OpEx
            // (for example 20,000 + 55,000 = 75,000).
            append("<p>Closing cash as of ${escapeXml(pack.reportingPeriod)} is <strong>${money(m.cashOnHand, sym)}</strong>. Opening cash for the period is <strong>${model.openingCashCurrentPeriod?.let { money(it, sym) } ?: "Not separately reported"}</strong>, with cash inflows of <strong>${money(latestPeriod?.cashInflows ?: m.totalMonthlyRevenue, sym)}</strong> and cash outflows of <strong>${money(latestPeriod?.cashOutflows ?: (m.monthlyDirectCosts + m.totalMonthlyOpex), sym)}</strong>.</p>\n")
            append("<p><strong>Reconciliation Status:</strong> ${escapeXml(model.cashReconciliationNotice)}</p>\n")
            append("<p><strong>Working Capital:</strong> ${escapeXml(model.workingCapital.explanation)}</p>\n")
            appendSectionFooter(this)

            // ----- Historical vs Forecast Variance (Section 7) --------------------------------
            append("<div class=\"page-break\"></div>\n")
            appendSectionHeader(sb = this, number = 7, titleHtml = "Historical vs Forecast Performance &amp; Variance")
            // The variance summary paragraph is omitted when the string is blank.
            if (pack.actualVsForecastVarianceSummary.isNotBlank()) {
                append("<p><strong>Actual vs Forecast Variance Summary:</strong> ${escapeXml(pack.actualVsForecastVarianceSummary)}</p>\n")
            }
            // An empty variance list gets a placeholder sentence instead of an empty table.
            if (model.actualVsForecast.isEmpty()) {
                append("<p>No multi-period variance rows recorded yet.</p>\n")
            } else {
                append("<table class=\"data-table\"><thead><tr><th>Period</th><th class=\"num\">Actual Rev</th><th class=\"num\">Forecast Rev</th><th class=\"num\">Rev Variance</th><th class=\"num\">Actual OpEx</th><th class=\"num\">Forecast OpEx</th><th class=\"num\">Net Variance</th></tr></thead><tbody>\n")
                for (v in model.actualVsForecast) {
                    // Revenue variance shows both the signed amount and its percentage, while net
                    // variance shows the signed amount only.
                    append("<tr><td>${escapeXml(v.period)}</td><td class=\"num\">${money(v.actualRevenue, sym)}</td><td class=\"num\">${money(v.forecastRevenue, sym)}</td><td class=\"num\">${moneySigned(v.revenueVariance, sym)} (${"%.1f".format(v.revenueVariancePct)}%)</td><td class=\"num\">${money(v.actualOpex, sym)}</td><td class=\"num\">${money(v.forecastOpex, sym)}</td><td class=\"num\">${moneySigned(v.netVariance, sym)}</td></tr>\n")
                }
                append("</tbody></table>\n")
            }
            appendSectionFooter(this)

            // ----- Twelve-Month Cash-Flow Forecast (Section 8) --------------------------------
            appendSectionHeader(sb = this, number = 8, titleHtml = "Twelve-Month Cash-Flow Forecast")
            append("<table class=\"data-table\"><thead><tr><th>Month</th><th>Period</th><th class=\"num\">Projected Rev</th><th class=\"num\">Direct Costs</th><th class=\"num\">Projected OpEx</th><th class=\"num\">Net Cash Flow</th><th class=\"num\">Ending Cash</th><th>Liquidity Trajectory</th></tr></thead><tbody>\n")
            // The bar scale is the largest ending cash, with each value floored at 1. An empty
            // forecast falls back to 1.0 and then draws no rows.
            val maxEnding = report.cashFlowForecast12m.maxOfOrNull { it.endingCash.coerceAtLeast(1.0) } ?: 1.0
            for (cf in report.cashFlowForecast12m) {
                // Negative cash is drawn as zero, and every bar gets at least 2%. With endings of
                // 50,000 and 200,000, the first bar is 25% wide; if every ending is at or below
                // zero, all bars sit at 2%.
                val widthPct = ((cf.endingCash.coerceAtLeast(0.0) / maxEnding) * 100).toInt().coerceIn(2, 100)
                // The month index is printed with an "M" prefix, so index 1 reads "M1".
                append("<tr><td>M${cf.monthIndex}</td><td>${escapeXml(cf.period)}</td><td class=\"num\">${money(cf.projectedRevenue, sym)}</td><td class=\"num\">${money(cf.projectedDirectCosts, sym)}</td><td class=\"num\">${money(cf.projectedOpex, sym)}</td><td class=\"num\">${moneySigned(cf.netCashFlow, sym)}</td><td class=\"num\"><strong>${money(cf.endingCash, sym)}</strong></td><td><div class=\"bar-track\"><div class=\"bar-fill\" style=\"width: ${widthPct}%;\"></div></div></td></tr>\n")
            }
            append("</tbody></table>\n")
            appendSectionFooter(this)

            // ----- Scenario Modelling Comparison (Section 9) ----------------------------------
            appendSectionHeader(sb = this, number = 9, titleHtml = "Scenario Modelling Comparison (Baseline vs Optimistic, Conservative &amp; Custom)")
            append("<table class=\"data-table\"><thead><tr><th>Scenario</th><th>Type</th><th class=\"num\">M1 Revenue</th><th class=\"num\">M12 Revenue</th><th class=\"num\">Gross Margin</th><th class=\"num\">Linear Runway</th><th class=\"num\">Break-Even</th><th class=\"num\">12m Ending Cash</th><th class=\"num\">Delta vs Baseline</th></tr></thead><tbody>\n")
            // Scenarios are listed in the order supplied. No baseline row is added here, and the
            // delta comes straight from each scenario DTO.
            for (sc in scenarios) {
                // A null scenario runway reads "Self-sustaining", which differs from the KPI
                // tile's "Cash-flow positive" wording.
                val rwy = sc.runwayMonthsLinear?.let { "%.1f".format(it) + " mo" } ?: "Self-sustaining"
                append("<tr><td><strong>${escapeXml(sc.name)}</strong></td><td>${escapeXml(sc.presetType)}</td><td class=\"num\">${money(sc.monthlyRevenueMonth1, sym)}</td><td class=\"num\">${money(sc.monthlyRevenueMonth12, sym)}</td><td class=\"num\">${"%.1f".format(sc.grossMarginPct)}%</td><td class=\"num\">${escapeXml(rwy)}</td><td class=\"num\">${escapeXml(sc.breakEvenPeriod ?: "Beyond 12m")}</td><td class=\"num\"><strong>${money(sc.endingCash12m, sym)}</strong></td><td class=\"num\">${moneySigned(sc.deltaVsBaselineEndingCash12m, sym)}</td></tr>\n")
            }
            append("</tbody></table>\n")
            appendSectionFooter(this)

            // ----- Break-Even Outlook (Section 10) --------------------------------------------
            appendSectionHeader(sb = this, number = 10, titleHtml = "Break-Even Outlook &amp; Capital Efficiency")
            // The message depends only on whether a break-even period exists. The growth rates are
            // inserted in their default string form without the one-decimal formatting used
            // elsewhere, and the no-break-even branch quotes the current net burn as the reduction
            // needed.
            val beMessage = if (m.breakEvenPeriod != null) {
                "Under baseline growth (${context.monthlyRevenueGrowthRatePct}% MoM revenue growth vs ${context.monthlyOpexGrowthRatePct}% MoM OpEx growth), the company reaches operating cash-flow break-even in ${m.breakEvenPeriod}."
            } else {
                "Under current baseline growth assumptions, operating break-even occurs beyond the 12-month forecast window. Achieving break-even within 12 months requires either accelerating top-line growth or reducing monthly operating burn by ${money(m.netMonthlyBurn, sym)}."
            }
            // The whole sentence, including the already formatted money strings, is escaped once
            // as it is inserted.
            append("<p>${escapeXml(beMessage)}</p>\n")
            appendSectionFooter(this)

            // ----- Three Prioritised CFO Recommendations (Section 11) -------------------------
            append("<div class=\"page-break\"></div>\n")
            appendSectionHeader(sb = this, number = 11, titleHtml = "Three Prioritised CFO Recommendations")
            append("<table class=\"data-table\"><thead><tr><th>Priority</th><th>Recommendation &amp; Rationale</th><th>Quantified Financial Impact</th><th>Execution Steps</th></tr></thead><tbody>\n")
            // At most three recommendations are shown, in report order; fewer rows appear if the
            // report has fewer.
            for (rec in report.recommendations.take(3)) {
                // Only "P0" and "P1" get their own colours. Any other priority string, including
                // empty, uses the P2 badge.
                val badgeCls = when (rec.priority) {
                    "P0" -> "badge-p0"
                    "P1" -> "badge-p1"
                    else -> "badge-p2"
                }
                // Each action step is escaped on its own before joining with "; ", so the
                // separator itself is never escaped.
                append("<tr><td><span class=\"$badgeCls\">${escapeXml(rec.priority)}</span></td><td><strong>${escapeXml(rec.title)}</strong><br/>${escapeXml(rec.summary)}</td><td>${escapeXml(rec.quantifiedImpact)}</td><td>${rec.actionSteps.joinToString("; ") { escapeXml(it) }}</td></tr>\n")
            }
            append("</tbody></table>\n")
            appendSectionFooter(this)

            // ----- Risks (Section 12) --------------------------------------------------------
            appendSectionHeader(sb = this, number = 12, titleHtml = "Key Financial Risks &amp; Mitigations")
            append("<ul class=\"compact-list\">\n")
            // Risk bullets are the highlights of the pack's Section 12 entry. Without that entry
            // the list is rendered empty.
            val risksSection = pack.sections.find { it.sectionNumber == 12 }
            for (h in (risksSection?.highlights ?: emptyList())) {
                append("<li>${escapeXml(h)}</li>\n")
            }
            append("</ul>\n")
            appendSectionFooter(this)

            // ----- Assumptions (Section 13) --------------------------------------------------
            appendSectionHeader(sb = this, number = 13, titleHtml = "Model &amp; Forecast Assumptions")
            append("<ul class=\"compact-list\">\n")
            // Assumptions are listed verbatim in model order; an empty list leaves an empty ul.
            for (a in model.explicitAssumptions) {
                append("<li>${escapeXml(a)}</li>\n")
            }
            append("</ul>\n")
            appendSectionFooter(this)

            // ----- Data-quality warnings (Section 14) ----------------------------------------
            appendSectionHeader(sb = this, number = 14, titleHtml = "Data-Quality &amp; Reconciliation Warnings")
            append("<ul class=\"compact-list\">\n")
            // Both warning lists are merged and duplicates dropped, keeping first-seen order.
            // Warnings ["A","B"] and ["B","C"] render as A, B, C.
            for (w in (model.dataQualityWarnings + model.missingDataWarnings).distinct()) {
                append("<li>${escapeXml(w)}</li>\n")
            }
            append("</ul>\n")
            appendSectionFooter(this)

            // ----- Source references (Section 15) ---------------------------------------------
            appendSectionHeader(sb = this, number = 15, titleHtml = "Source and Calculation References")
            append("<ul class=\"compact-list\">\n")
            // Citations are printed in pack order with no numbering or deduplication.
            for (k in pack.knowledgeCitations) {
                append("<li>${escapeXml(k)}</li>\n")
            }
            append("</ul>\n")
            appendSectionFooter(this)

            append("<div class=\"footer-note\">\n")
            // Tenant and pack identifiers are escaped like any other data string.
            append("Prepared deterministically by CALDER · COLTER Commercial AI Chief Financial Officer · Tenant ID: ${escapeXml(pack.tenantId)} · Pack ID: ${escapeXml(pack.packId)}")
            append("\n</div>\n")
            // This closes the board-pack-container opened before the cover header.
            append("</div>\n") // container
            append("</body>\n</html>\n")
        }
    }

    /**
     * Renders the board pack HTML to a PDF using OpenHTMLtoPDF and reads the result back with
     * PDFBox to count its pages.
     */
    fun renderPdf(
        pack: CalderBoardPackSummaryDto,
        context: CalderPortalService.CalderFinancialContextDto,
        model: CalderFinancialModelDto,
        report: CalderPortalService.CalderAnalysisReportDto,
        scenarios: List<CalderScenarioDto>,
        boardNotes: String?,
    ): RenderedBoardPack {
        // The HTML is built once and the same string is both rendered and returned, so the HTML
        // and PDF in the result always describe the same data.
        val html = renderHtml(pack, context, model, report, scenarios, boardNotes)
        val baos = ByteArrayOutputStream()
        val builder = PdfRendererBuilder()
        // This enables OpenHTMLtoPDF's fast layout mode for the single run below.
        builder.useFastMode()
        // A null base URI means relative resource URLs cannot be resolved. The markup references
        // no external files, and all styling is inline.
        builder.withHtmlContent(html, null)
        builder.toStream(baos)
        // Layout and PDF writing happen here, into the in-memory stream. Nothing in this method
        // catches a parsing or rendering failure, so it reaches the caller.
        builder.run()
        val bytes = baos.toByteArray()
        // The bytes are reparsed only to read the page count, and use closes the PDFBox document
        // afterwards. The count reflects laid-out pages, not the fifteen sections.
        val pageCount = PDDocument.load(bytes).use { it.numberOfPages }
        return RenderedBoardPack(html = html, pdfBytes = bytes, pageCount = pageCount)
    }

    // ----------------------------------------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------------------------------------

    private fun appendSectionHeader(sb: StringBuilder, number: Int, titleHtml: String) {
        // This opens the section-block div that appendSectionFooter closes. Every header call
        // needs a matching footer call, or the XML becomes malformed and the PDF render fails.
        sb.append("<div class=\"section-block\">\n")
        sb.append("<div class=\"section-header\">\n")
        // The number is zero-padded, so 7 prints "Section 07 of 15". The total of 15 is fixed text
        // and does not count the calls made.
        sb.append("<div class=\"section-num\">Section ${"%02d".format(number)} of 15</div>\n")
        // titleHtml is inserted without escaping, so callers pass already-escaped markup such as
        // "&amp;" for an ampersand.
        sb.append("<h2 class=\"section-title\">$titleHtml</h2>\n")
        sb.append("</div>\n")
    }

    private fun appendSectionFooter(sb: StringBuilder) {
        // Closes only the outer section-block div; the inner header div is already closed by
        // appendSectionHeader.
        sb.append("</div>\n")
    }

    /**
     * The code is uppercased before matching, so "usd" maps to "US$". An unmapped code such as
     * "CHF" becomes "CHF " with a trailing space, giving "CHF 1,000".
     */
    private fun currencySymbol(ccy: String): String = when (ccy.uppercase()) {
        "AUD" -> "A$"
        "USD" -> "US$"
        "NZD" -> "NZ$"
        "GBP" -> "£"
        "EUR" -> "€"
        else -> ccy.uppercase() + " "
    }

    /**
     * Amounts are rounded to whole units with grouping separators from the default locale.
     * 1234567.6 with "A$" gives "A$1,234,568", and negatives keep the minus after the symbol, as
     * in "A$-500".
     */
    private fun money(amount: Double, sym: String): String =
        sym + String.format("%,.0f", amount)

    /**
     * The sign is placed before the symbol. -1234.4 gives "-US$1,234", and zero counts as
     * positive, giving "+US$0".
     */
    private fun moneySigned(amount: Double, sym: String): String {
        return if (amount >= 0) "+" + sym + String.format("%,.0f", amount)
        else "-" + sym + String.format("%,.0f", kotlin.math.abs(amount))
    }

    /**
     * The ampersand must be replaced first. Otherwise the "&" inside the entities produced by the
     * later replacements would be escaped again, turning "<" into "&amp;lt;". Every data-derived
     * string goes through this before entering the markup, because the renderer parses the
     * document as XML.
     */
    private fun escapeXml(input: String): String {
        // Quotes and apostrophes are escaped as well, so the result can also sit inside a double-
        // or single-quoted attribute value.
        return input
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }
}
