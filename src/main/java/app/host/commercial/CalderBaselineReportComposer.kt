/*
 * Turns a baseline analysis into a report content model. compose reads the analysis figures and
 * emits metrics only for known values. It writes prose sections in which unknown figures appear as
 * "UNKNOWN (declared)" through display, and adds a budget-variance table and evidence-backed
 * claims only when their data exists. It attaches the chart only if the PNG file exists on disk,
 * and it keeps no state between calls, so the caller-supplied recommendations, risks and review
 * date shape each result alone.
 */
package app.host.commercial

import app.shared.domain.ArtifactClaim
import app.shared.domain.ArtifactContentModel
import app.shared.domain.ArtifactImage
import app.shared.domain.ArtifactMetric
import app.shared.domain.ArtifactSection
import app.shared.domain.ArtifactTable
import app.shared.domain.TenantContext

import java.io.File

class CalderBaselineReportComposer {
    fun compose(
        ctx: TenantContext,
        analysis: CalderBaselineAnalysisService.BaselineAnalysis,
        chartPng: File,
        recommendations: List<String>,
        risks: List<String>,
        reviewDate: String,
    ): ArtifactContentModel {
        val currency = analysis.currency
        val metrics = mutableListOf<ArtifactMetric>()
        // Skips figures that are flagged unknown or have a null value. The metric id is the label
        // lowercased with spaces turned into hyphens, so "monthly direct costs" becomes
        // "monthly-direct-costs", which matches the inputs listed on the derived total below. The
        // fifth argument receives the figure's currency only when that code is three characters
        // long, and null otherwise.
        fun addFig(label: String, fig: CalderBaselineAnalysisService.Figure, basis: String) {
            if (!fig.unknown && fig.value != null) {
                metrics += ArtifactMetric(
                    label.replace(" ", "-").lowercase(),
                    if (basis.isBlank()) label else "$label ($basis)",
                    fig.value.toDouble(), fig.currency,
                    if (fig.currency.length == 3) fig.currency else null,
                    null,
                )
            }
        }
        addFig("cash", analysis.cash, "latest balance")
        addFig("monthly revenue", analysis.monthlyRevenue, "3-period average")
        addFig("monthly direct costs", analysis.monthlyDirectCosts, "3-period average")
        addFig("monthly opex", analysis.monthlyOpex, "3-period average")
        // Total monthly costs (direct + opex), derived and traced to its two inputs.
        val dc = analysis.monthlyDirectCosts.decimal(); val op = analysis.monthlyOpex.decimal()
        // The total is emitted only when decimal() yields a value for both inputs; for example,
        // 4000 direct costs plus 6000 opex gives 10000, labelled with analysis.currency rather
        // than with either figure's own currency.
        if (dc != null && op != null) {
            metrics += ArtifactMetric(
                "total-monthly-costs", "total monthly costs (3-period average)",
                dc.add(op).toDouble(), currency, currency, null,
                inputs = listOf("monthly-direct-costs", "monthly-opex"),
            )
        }
        // These figures are gated only on the unknown flag and then read with value!!, so a figure
        // not marked unknown must carry a value or compose throws.
        if (!analysis.grossMarginPercent.unknown) metrics += ArtifactMetric(
            "gross-margin", "gross margin (3-period average)",
            analysis.grossMarginPercent.value!!.toDouble(), "%", null, null,
        )
        if (!analysis.netMonthlyBurn.unknown) metrics += ArtifactMetric(
            "net-monthly-burn", "net monthly burn (3-period average)",
            analysis.netMonthlyBurn.value!!.toDouble(), currency, currency, null,
        )
        if (!analysis.runwayMonths.unknown) metrics += ArtifactMetric(
            "runway-months", "runway", analysis.runwayMonths.value!!.toDouble(), "months", null, null,
        )
        if (!analysis.scenarioRunwayMonths.unknown) metrics += ArtifactMetric(
            "scenario-runway-months", "scenario runway (${analysis.scenarioDescription})",
            analysis.scenarioRunwayMonths.value!!.toDouble(), "months", null, null,
        )

        val sections = mutableListOf<ArtifactSection>()
        // The summary is always the first section, and each figure passes through display, so
        // missing values are stated as text instead of being silently dropped.
        sections += ArtifactSection(
            "summary", "Executive summary",
            buildString {
                append("Controlled runtime baseline. ")
                append("Cash: ${display(analysis.cash, currency)}. ")
                append("Net monthly burn: ${display(analysis.netMonthlyBurn, currency)}. ")
                append("Runway: ${display(analysis.runwayMonths, "months")}. ")
                append("Scenario (${analysis.scenarioDescription}): ${display(analysis.scenarioRunwayMonths, "months")}.")
            },
        )
        // Unknowns are joined with "; ", while recommendations and risks below are joined with a
        // single space.
        if (analysis.unknowns.isNotEmpty()) {
            sections += ArtifactSection(
                "unknowns", "Known unknowns (declared, not estimated)",
                analysis.unknowns.joinToString("; "),
            )
        }
        if (recommendations.isNotEmpty()) sections += ArtifactSection(
            "recommendations", "Recommendations", recommendations.joinToString(" "),
        )
        if (risks.isNotEmpty()) sections += ArtifactSection(
            "risks", "Risks", risks.joinToString(" "),
        )
        // Always appended last, which fixes the section order as summary, then the optional
        // unknowns, recommendations and risks, then follow-up.
        sections += ArtifactSection(
            "follow-up", "Review and follow-up",
            "Next review: $reviewDate. Outcome follow-through is tracked; no customer outcome is claimed.",
        )

        val tables = mutableListOf<ArtifactTable>()
        // A missing actual or variance is rendered as the text "UNKNOWN", and the budget cell
        // carries its own currency code, so rows in different currencies stay unconverted.
        if (analysis.budgetVariances.isNotEmpty()) {
            tables += ArtifactTable(
                sectionId = "budget-variance",
                headers = listOf("Category", "Period", "Budget", "Actual", "Variance"),
                rows = analysis.budgetVariances.map { v ->
                    listOf(v.category, v.period, "${v.budget} ${v.currency}", v.actual ?: "UNKNOWN", v.variance ?: "UNKNOWN")
                },
                note = "Imported budget vs actual. Missing actuals remain UNKNOWN; different currencies are not consolidated.",
            )
        }

        val claims = mutableListOf<ArtifactClaim>()
        // Each claim cites at most the first three evidence refs; take(3) returns the whole list
        // when it is shorter, and an empty list when there are none.
        if (!analysis.cash.unknown) claims += ArtifactClaim(
            "claim-cash",
            // Stated as an imported balance subtotal; account coverage is not verified.
            "Imported balance subtotal ${analysis.cash.value} $currency; account coverage unverified",
            true, analysis.evidenceRefs.take(3),
        )
        if (!analysis.runwayMonths.unknown) claims += ArtifactClaim(
            "claim-runway",
            "Runway ${analysis.runwayMonths.value} months at current burn",
            true, analysis.evidenceRefs.take(3),
        )
        if (!analysis.grossMarginPercent.unknown) claims += ArtifactClaim(
            "claim-margin", "Gross margin ${analysis.grossMarginPercent.value}%",
            true, analysis.evidenceRefs.take(3),
        )

        // The file is checked at compose time, so a missing chart yields an empty image list
        // rather than an error.
        val images = if (chartPng.exists()) listOf(
            ArtifactImage("chart-cash-runway", chartPng.absolutePath, "Net cash movement by period chart ($currency)"),
        ) else emptyList()

        return ArtifactContentModel(sections, claims, metrics, tables, images)
    }

    /**
     * A known value of 12.5 with unit "months" renders as "12.5 months".
     */
    private fun display(fig: CalderBaselineAnalysisService.Figure, unit: String): String =
        if (fig.unknown || fig.value == null) "UNKNOWN (declared)" else "${fig.value} $unit"
}
