/*
 * Builds a deterministic development brief from a tenant's imported ledger rows, gated to the
 * runtime-proof environment. The public and internal entry points all delegate to one build step.
 * That step first validates every request option, then reads the rows and optionally runs a
 * scenario analysis. From that analysis it derives the baseline, a cash-flow projection,
 * runway-criterion alternatives and a recurring-commitment comparison. It then fills metric,
 * method and advice lists per focus and binds the result to a SHA-256 hash of the serialized rows.
 */
package app.host.commercial

import app.host.executive.FinancialCashFlowProjection
import app.host.executive.FinancialCommitmentComparison
import app.host.executive.FinancialDecisionMethodPlanner
import app.host.executive.FinancialQuestionIntake
import app.host.executive.FinancialRunwayCriterionOptions
import app.shared.contracts.http.ExecutiveFinancialDecisionRequestDto
import app.shared.contracts.http.ExecutiveFinancialRecurringCommitmentDto
import app.shared.contracts.http.ExecutiveFinancialRunwayOptionsDto
import app.shared.domain.TenantContext
import java.math.BigDecimal
import java.security.MessageDigest
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Deterministic DEV-only selector/advisor for imported synthetic ledgers.  It
 * labels every metric by calculation status and emits advice only from metrics
 * that exist in the same response; missing evidence is never substituted.
 */
class CalderDevelopmentBriefService(
    private val imports: FinanceImportService,
    private val analysis: CalderBaselineAnalysisService,
) {
    /**
     * Plain brief with no projection and no runway options, so the build never runs the scenario
     * analysis unless other options force it.
     */
    fun analyze(ctx: TenantContext, request: Request): Brief = build(ctx, request, projectionMonths = null, includeRunwayOptions = false).brief

    /**
     * Returns the brief together with the projection report.
     */
    internal fun analyzeWithProjection(
        ctx: TenantContext,
        request: Request,
        months: Int,
    ): Pair<Brief, FinancialCashFlowProjection.Report> {
        val result = build(ctx, request, months, includeRunwayOptions = false)
        // Cannot fail: a non-null month count makes the build compute a projection (months outside
        // 1..24 are rejected earlier instead).
        return result.brief to requireNotNull(result.projection)
    }

    /**
     * Opts in to runway options, which the build accepts only with an OVERVIEW or RUNWAY focus and
     * a minimumRunwayMonths criterion; months stays optional here.
     */
    internal fun analyzeWithRunwayOptions(ctx: TenantContext, request: Request, months: Int?): DevelopmentAnalysis =
        build(ctx, request, months, includeRunwayOptions = true)

    /**
     * All validation happens before imports.rows is read, so a rejected request never loads or
     * hashes ledger data.
     */
    private fun build(
        ctx: TenantContext,
        request: Request,
        projectionMonths: Int?,
        includeRunwayOptions: Boolean,
    ): DevelopmentAnalysis {
        require(ctx.environment == "RUNTIME_PROOF") {
            "CALDER development briefs require the existing synthetic runtime-proof environment"
        }
        // The cost multiplier is always required and parsed, even for MARGIN or BUDGET focus,
        // because the baseline analysis always receives it.
        val costMultiplier = scenarioMultiplier("costMultiplier", request.costMultiplier)
        // A proposal is accepted only when runway options are opted in; that also guarantees
        // minimumRunwayMonths is present for the requireNotNull used in the comparison below.
        request.recurringCommitment?.let {
            require(includeRunwayOptions) { "COMMITMENT_COMPARISON_REQUIRES_OPTED_IN_RUNWAY_OPTIONS" }
            FinancialCommitmentComparison.requireValid(it)
        }
        // && binds tighter than ||, so this reads: not opted in, or (runway-type focus and a
        // criterion is supplied).
        require(
            !includeRunwayOptions ||
                request.focus in setOf(Focus.OVERVIEW, Focus.RUNWAY) && request.minimumRunwayMonths != null,
        ) { "RUNWAY_OPTIONS_REQUIRE_RUNWAY_FOCUS_AND_AN_EXPLICIT_CRITERION" }
        // Same precedence: no projection, or months in 1..24 with a runway-type focus; for example
        // 0 or 25 months is rejected.
        require(
            projectionMonths == null ||
                projectionMonths in 1..24 &&
                request.focus in setOf(Focus.OVERVIEW, Focus.RUNWAY),
        ) { "PROJECTION_REQUIRES_1_TO_24_MONTHS_AND_RUNWAY_FOCUS" }
        // Stays null when absent; null selects the cost-only baseline and method names later,
        // while calculations default it to ONE.
        val revenueMultiplier = request.revenueMultiplier?.let { supplied ->
            require(request.focus in setOf(Focus.OVERVIEW, Focus.RUNWAY)) {
                "revenueMultiplier requires an OVERVIEW or RUNWAY focus; it cannot be silently ignored"
            }
            scenarioMultiplier("revenueMultiplier", supplied)
        }
        // Only validated here and carried on the request; no calculation reads the question.
        request.businessQuestion?.let {
            require(it.isNotBlank() && it.length <= 512 && it.none(::isControl)) {
                "businessQuestion must be a nonblank single-line question of at most 512 characters without control characters"
            }
        }
        request.minimumRunwayMonths?.let {
            require(request.focus in setOf(Focus.OVERVIEW, Focus.RUNWAY)) {
                "minimumRunwayMonths requires an OVERVIEW or RUNWAY focus; it cannot be silently ignored"
            }
            // Example: "6" and "6.50" pass; "6.555" fails the pattern, and "0.00" matches but
            // fails the positive check, which compares BigDecimal values so scale is ignored.
            require(it.matches(Regex("[0-9]{1,12}(?:\\.[0-9]{1,2})?")) && BigDecimal(it) > BigDecimal.ZERO) {
                "minimumRunwayMonths must be an explicit positive decimal with at most twelve integer and two fractional digits"
            }
        }
        val rows = imports.rows(ctx)
        // Caps the rows that are analysed, serialized and hashed in one call.
        require(rows.size <= 10_000) { "development analysis supports at most 10000 imported rows" }
        val scenario =
            if (projectionMonths != null || includeRunwayOptions) {
                analysis.analyzeDevelopmentScenarioRows(ctx, rows, costMultiplier, revenueMultiplier)
            } else {
                null
            }
        val projection =
            projectionMonths?.let {
                // Safe by construction: projectionMonths non-null forces the scenario branch
                // above.
                val scenarioAnalysis = requireNotNull(scenario)
                FinancialCashFlowProjection.calculate(
                    scenarioAnalysis.projectionBasis,
                    it,
                    costMultiplier,
                    revenueMultiplier ?: BigDecimal.ONE,
                    scenarioAnalysis.projectionGaps,
                ).let { report ->
                    if (request.recurringCommitment == null) {
                        report
                    } else {
                        report.copy(
                            explanation = report.explanation + " The operating forecast excludes the proposal.",
                            limitations = report.limitations + "The operating forecast excludes the proposal.",
                        )
                    }
                }
            }
        val runwayOptions =
            if (includeRunwayOptions) {
                val scenarioAnalysis = requireNotNull(scenario)
                // The criterion string was validated above, so BigDecimal parsing here cannot fail
                // for a well-formed request.
                FinancialRunwayCriterionOptions.evaluate(
                    scenarioAnalysis.projectionBasis,
                    BigDecimal(requireNotNull(request.minimumRunwayMonths)),
                    costMultiplier,
                    revenueMultiplier ?: BigDecimal.ONE,
                    scenarioAnalysis.projectionGaps,
                )
            } else {
                null
            }
        // The options DTO is what the brief and DevelopmentAnalysis expose; the wrapper also
        // carries headroom fields read below.
        val runwayOptionReport = runwayOptions?.options
        val commitmentComparison =
            request.recurringCommitment?.let {
                val scenarioAnalysis = requireNotNull(scenario)
                FinancialCommitmentComparison.calculate(
                    scenarioAnalysis.projectionBasis,
                    BigDecimal(requireNotNull(request.minimumRunwayMonths)),
                    costMultiplier,
                    revenueMultiplier ?: BigDecimal.ONE,
                    scenarioAnalysis.projectionGaps,
                    it,
                )
            }
        // Prefers the scenario's own baseline so metrics and projections share one analysis;
        // otherwise it picks the cost-only analysis or the cost-and-revenue development analysis
        // by whether revenueMultiplier was supplied.
        val baseline = scenario?.baseline ?: if (revenueMultiplier == null) {
            analysis.analyzeRows(ctx, rows, false, costMultiplier)
        } else {
            analysis.analyzeDevelopmentRows(ctx, rows, costMultiplier, revenueMultiplier)
        }
        // Hashes the complete row list; the Json instance encodes defaults, so default-valued row
        // fields also affect the digest.
        val sourceJson = json.encodeToString(ListSerializer(FinanceImportService.StoredRow.serializer()), rows)
        // Each digest byte becomes two lowercase hex characters, giving a 64-character string.
        val snapshotHash = MessageDigest.getInstance("SHA-256")
            .digest(sourceJson.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val metrics = mutableListOf<Metric>()
        val methods = mutableListOf<String>()
        val advice = mutableListOf<Advice>()
        // Gaps from the baseline, runway options, headroom and commitment comparison are pooled
        // here; duplicates are removed only when the brief is built.
        val missingInformation = (
            baseline.unknowns + runwayOptionReport?.unavailableReasons.orEmpty() +
                listOfNotNull(runwayOptions?.headroomUnavailableReason) + commitmentComparison?.gaps.orEmpty()
            ).toMutableList()

        // OVERVIEW and RUNWAY both run this block; MARGIN and BUDGET skip it.
        if (request.focus in setOf(Focus.OVERVIEW, Focus.RUNWAY)) {
            methods += listOf(
                "NET_MONTHLY_BURN",
                "RUNWAY_MONTHS",
                if (revenueMultiplier == null) "COST_SCENARIO_RUNWAY_MONTHS" else "COST_REVENUE_SCENARIO_RUNWAY_MONTHS",
            )
            metrics.buildMetric(baseline, "cash", baseline.cash, "currency")
            metrics.buildMetric(baseline, "net-monthly-burn", baseline.netMonthlyBurn, "currency/month")
            metrics.buildMetric(baseline, "runway", baseline.runwayMonths, "months")
            // Marked simulated so its status reads SIMULATED unless the figure is unknown.
            metrics.buildMetric(
                baseline,
                "scenario-runway",
                baseline.scenarioRunwayMonths,
                "months",
                simulated = true,
            )
            // The planner may return null, in which case no cash advice is added; the same pattern
            // applies to the burn advice below.
            FinancialDecisionMethodPlanner.describeCashBuffer(baseline.cash.value)?.let {
                advice += Advice(
                    rationale = it,
                    metricIds = listOf("cash"),
                    proposedNextStep = "Verify the imported cash position and near-term obligations before considering a new commitment.",
                    limitation = "The imported synthetic subtotal is not verified bank availability or financial-action authority.",
                )
            }
            FinancialDecisionMethodPlanner.describeOperatingBurn(baseline.netMonthlyBurn.value)?.let {
                advice += Advice(
                    rationale = it,
                    metricIds = listOf("net-monthly-burn"),
                    proposedNextStep = "Check whether a finite-runway calculation applies; verify recorded revenue is collected and all relevant payments are included.",
                    limitation = "Imported revenue and cost magnitudes do not establish bank cash movements, complete company accounts or spending authority.",
                )
            }
            runwayOptionReport?.let { report ->
                methods += report.methodId
                // zip pairs ids with values and stops at the shorter list; the first two entries
                // are monthly amounts and the rest are plain currency, and a null value marks the
                // metric UNKNOWN.
                FinancialRunwayCriterionOptions.metricIds.zip(FinancialRunwayCriterionOptions.values(report)).forEachIndexed { index, (metricId, value) ->
                    metrics += Metric(
                        metricId,
                        value,
                        if (index < 2) "currency/month" else "currency",
                        report.currency,
                        if (value == null) "UNKNOWN" else "SIMULATED",
                        report.calculationExplanation +
                            " Cost caps round down; required amounts round up to cents. " +
                            report.unavailableReasons.joinToString(" "),
                    )
                }
                // The next step depends on report.available: comparison guidance when alternatives
                // exist, gap resolution otherwise.
                advice += Advice(
                    rationale = "Independent arithmetic alternatives for the operator's ${report.criterionMonths}-month criterion.",
                    metricIds = FinancialRunwayCriterionOptions.metricIds,
                    proposedNextStep = if (report.available) {
                        "Compare the monthly spending cap, revenue floor or cash requirement separately; do not combine them into one instruction."
                    } else {
                        "Resolve the explicit alternative-calculation gaps before relying on a threshold."
                    },
                    limitation = "Conservative cent rounding does not establish cash timing, commercial feasibility or permission to act.",
                )
                methods += "RUNWAY_CRITERION_RECURRING_COST_HEADROOM"
                // Cannot fail, because runwayOptionReport was taken from this same non-null
                // wrapper.
                val headroom = requireNotNull(runwayOptions).monthlyRecurringCostHeadroom
                metrics += Metric(
                    id = "criterion-monthly-cost-headroom",
                    value = headroom,
                    unit = "currency/month",
                    currency = report.currency,
                    status = if (headroom == null) "UNKNOWN" else "SIMULATED",
                    basis = report.calculationExplanation +
                        " Recurring-cost headroom rounds down from original totals, not displayed monthly figures. " +
                        (report.unavailableReasons + listOfNotNull(requireNotNull(runwayOptions).headroomUnavailableReason)).joinToString(" "),
                )
                // Positional arguments follow the Advice order: rationale, metric ids, next step,
                // limitation.
                advice += Advice(
                    "Recurring-cost capacity at the operator's ${report.criterionMonths}-month criterion.",
                    listOf("criterion-monthly-cost-headroom"),
                    headroom?.let(FinancialRunwayCriterionOptions::describeHeadroom)
                        ?: "Resolve the explicit calculation gaps before relying on recurring-cost capacity.",
                    "No fully loaded hiring quote, one-off cost coverage, operational feasibility or hiring affordability is established.",
                )
            }
            commitmentComparison?.let { report ->
                val comparisonRequest = requireNotNull(request.recurringCommitment)
                methods += "RECURRING_COMMITMENT_CAPACITY_COMPARISON"
                // mapOf keeps insertion order, so these five metrics appear in exactly this order.
                mapOf(
                    "commitment-declared-monthly-cost" to comparisonRequest.monthlyCost,
                    "commitment-declared-upfront-cost" to comparisonRequest.upfrontCost,
                    "commitment-cash-after-upfront" to report.cashAfterUpfront,
                    "commitment-monthly-cost-capacity" to report.monthlyCapacity,
                    "commitment-monthly-cost-remainder" to report.monthlyRemainder,
                ).forEach { (metricId, value) ->
                    metrics += Metric(
                        metricId,
                        value,
                        if (metricId == "commitment-declared-upfront-cost" || metricId == "commitment-cash-after-upfront") "currency" else "currency/month",
                        comparisonRequest.currency,
                        if (value == null) "UNKNOWN" else "SIMULATED",
                        report.explanation + " " + report.gaps.joinToString(" "),
                    )
                }
                advice += Advice(
                    "Separate proposal comparison against the explicit runway criterion.",
                    listOf(
                        "commitment-declared-monthly-cost",
                        "commitment-declared-upfront-cost",
                        "commitment-cash-after-upfront",
                        "commitment-monthly-cost-capacity",
                        "commitment-monthly-cost-remainder",
                    ),
                    FinancialCommitmentComparison.describe(report.monthlyRemainder),
                    "Declared amounts do not establish complete hiring costs, a verified quote or financial-action authority.",
                )
            }
            // The let block yields Unit when months are known, so the fallback advice is added
            // only when runway is not established.
            baseline.runwayMonths.value?.let { months ->
                advice += Advice(
                    "Imported cash covers $months modeled months at the imported net burn.",
                    listOf("cash", "net-monthly-burn", "runway", "scenario-runway"),
                    if (revenueMultiplier == null) "Compare the cost scenario with the baseline before considering new recurring commitments." else
                        "Compare the cost and revenue sensitivities with the imported baseline before considering recurring commitments.",
                    if (revenueMultiplier == null) "Revenue is held flat; cost flexibility, cash timing and ledger completeness are not established." else
                        "Revenue multiplier ${request.revenueMultiplier} and cost multiplier ${request.costMultiplier} are DEV assumptions, not forecasts or evidence that revenue and costs move together. Cash timing, market response and completeness are unverified.",
                )
            } ?: advice.add(
                Advice(
                    "A finite cash runway is not established by the imported data.",
                    listOf("cash", "net-monthly-burn", "runway"),
                    "Resolve the reported currency, cadence, cash or burn gaps before making a runway-based commitment.",
                    "Non-positive burn does not establish unlimited runway or company profitability.",
                ),
            )
        }
        // Runs after the focus blocks; projection already implies an OVERVIEW or RUNWAY focus.
        projection?.let { forecast ->
            val liquidity = FinancialCashFlowProjection.assessLiquidity(forecast)
            methods += "CONSTANT_RATE_CASH_FLOW_SENSITIVITY"
            // Ending cash is a currency amount; the two point counts are rendered as strings with
            // unit "model points" and no currency.
            FinancialCashFlowProjection.metricIds.zip(
                listOf(
                    liquidity.endingCash,
                    liquidity.shortfallPointCount?.toString(),
                    liquidity.zeroCashPointCount?.toString(),
                ),
            ).forEachIndexed { index, (metricId, value) ->
                metrics += Metric(
                    metricId,
                    value,
                    if (index == 0) "currency" else "model points",
                    forecast.currency.takeIf { index == 0 },
                    if (value == null) "UNKNOWN" else "SIMULATED",
                    liquidity.description + " " + forecast.explanation + " " + forecast.missingInputs.joinToString(" "),
                )
            }
            missingInformation += forecast.missingInputs
            // Inserted at index 0 so the liquidity condition is the first advice item in the
            // brief.
            advice.add(
                0,
                Advice(
                    rationale = liquidity.description,
                    metricIds = FinancialCashFlowProjection.metricIds,
                    proposedNextStep = FinancialCashFlowProjection.nextStep(liquidity.condition),
                    limitation = "Cash conditions use unrounded values at ordinal model points, not calendar cash-timing evidence. The operating forecast does not establish affordability.",
                ),
            )
        }
        // OVERVIEW runs this block after the runway block, so margin metrics follow the runway
        // metrics.
        if (request.focus in setOf(Focus.OVERVIEW, Focus.MARGIN)) {
            methods += "GROSS_MARGIN_PERCENT"
            metrics.buildMetric(baseline, "monthly-revenue", baseline.monthlyRevenue, "currency/month")
            metrics.buildMetric(baseline, "monthly-direct-costs", baseline.monthlyDirectCosts, "currency/month")
            metrics.buildMetric(baseline, "gross-margin", baseline.grossMarginPercent, "percent")
            advice += Advice(
                rationale = baseline.grossMarginPercent.value?.let {
                    "Imported revenue and direct costs imply a $it percent gross margin."
                } ?: "Gross margin is not established by the imported evidence.",
                metricIds = listOf("monthly-revenue", "monthly-direct-costs", "gross-margin"),
                proposedNextStep = FinancialDecisionMethodPlanner.describeGrossMargin(baseline.grossMarginPercent.value),
                limitation = "Gross margin excludes operating costs and does not establish profitability or an acceptable price.",
            )
        }
        if (request.focus in setOf(Focus.OVERVIEW, Focus.BUDGET)) {
            methods += "BUDGET_VARIANCE"
            // Each id encodes category, period and currency, matching the key that
            // financialObservations rebuilds to attach budget context.
            baseline.budgetVariances.forEach { variance ->
                metrics += Metric(
                    id = "budget-variance:${variance.category}:${variance.period}:${variance.currency}",
                    value = variance.variance,
                    unit = "currency",
                    currency = variance.currency,
                    status = if (variance.variance == null) "UNKNOWN" else "CALCULATED_FROM_SYNTHETIC_INPUTS",
                    basis = "actual magnitude minus imported budget for ${variance.category} @ ${variance.period}",
                )
            }
            // An empty variance list is recorded as missing information, but the budget advice is
            // still emitted.
            if (baseline.budgetVariances.isEmpty()) missingInformation += "budget comparison (no BUDGET rows imported)"
            advice += Advice(
                rationale = "Budget variances compare only matching category, period and currency entries.",
                metricIds = metrics.filter { it.id.startsWith("budget-variance:") }.map(Metric::id),
                proposedNextStep = FinancialDecisionMethodPlanner.describeBudgetVariances(financialObservations(metrics, baseline)),
                limitation = "An imported budget is not evidence of a current spending mandate.",
            )
        }
        // Limitations are ordered: baseline, runway options, projection, the fixed DEV notes, then
        // the proposal note when a comparison was made.
        val brief = Brief(
            tenantId = ctx.tenantId,
            request = request,
            selectedMethods = methods,
            metrics = metrics,
            advice = advice,
            missingInformation = missingInformation.distinct(),
            limitations = baseline.limitations + runwayOptionReport?.limitations.orEmpty() +
                projection?.limitations.orEmpty() + listOf(
                "Source rows are caller-declared synthetic DEV data, not real company financial facts.",
                "Metric provenance is the complete hash-bound import snapshot; source rows retain dates, periods, currency and line references.",
                "Focus routing selects implemented formulas, not independently validated financial-method suitability.",
                "Advice is deterministic development feedback; no payment, production action or model inference is performed.",
            ) + if (commitmentComparison == null) emptyList() else listOf(
                "The operating forecast excludes the proposal.",
            ),
            sourceSnapshotSha256 = snapshotHash,
            sourceRows = rows,
            analysis = baseline,
        )
        return DevelopmentAnalysis(brief, projection, runwayOptionReport)
    }

    /**
     * The four optional fields use NEVER, so a null value is omitted from encoded output even with
     * a Json that encodes defaults.
     */
    @Serializable
    data class Request(
        val focus: Focus,
        val costMultiplier: String,
        @EncodeDefault(EncodeDefault.Mode.NEVER) val businessQuestion: String? = null,
        @EncodeDefault(EncodeDefault.Mode.NEVER) val minimumRunwayMonths: String? = null,
        @EncodeDefault(EncodeDefault.Mode.NEVER) val revenueMultiplier: String? = null,
        @EncodeDefault(EncodeDefault.Mode.NEVER) val recurringCommitment: ExecutiveFinancialRecurringCommitmentDto? = null,
    ) {
        companion object {
            /**
             * Maps a decision request onto a Request; the focus is always RUNWAY, MARGIN or
             * BUDGET, never OVERVIEW.
             */
            internal fun fromDecision(decision: ExecutiveFinancialDecisionRequestDto): Request {
                FinancialQuestionIntake.requireMatches(decision)
                val family = FinancialDecisionMethodPlanner.family(decision.objective)
                // Mirrors the build checks, but in terms of the objective's family rather than the
                // focus.
                require(!decision.includeRunwayOptions ||
                    family == FinancialDecisionMethodPlanner.AnalysisFamily.RUNWAY &&
                    decision.minimumRunwayMonths != null) {
                    "RUNWAY_OPTIONS_REQUIRE_RUNWAY_OBJECTIVE_AND_AN_EXPLICIT_CRITERION"
                }
                decision.projectionMonths?.let {
                    require(it in 1..24 && family == FinancialDecisionMethodPlanner.AnalysisFamily.RUNWAY) {
                        "PROJECTION_REQUIRES_1_TO_24_MONTHS_AND_RUNWAY_OBJECTIVE"
                    }
                }
                if (family != FinancialDecisionMethodPlanner.AnalysisFamily.RUNWAY) {
                    // For non-runway families the multiplier must equal one by value, so "1" and
                    // "1.0" pass while "1.1" or unparseable text fails.
                    val multiplier = decision.costMultiplier.toBigDecimalOrNull()
                    require(multiplier != null && multiplier.compareTo(BigDecimal.ONE) == 0) {
                        "COST_SENSITIVITY_REQUIRES_RUNWAY_OBJECTIVE"
                    }
                }
                val focus = when (family) {
                    FinancialDecisionMethodPlanner.AnalysisFamily.RUNWAY -> Focus.RUNWAY
                    FinancialDecisionMethodPlanner.AnalysisFamily.MARGIN -> Focus.MARGIN
                    FinancialDecisionMethodPlanner.AnalysisFamily.BUDGET -> Focus.BUDGET
                }
                return Request(
                    focus = focus,
                    costMultiplier = decision.costMultiplier,
                    businessQuestion = decision.businessQuestion,
                    minimumRunwayMonths = decision.minimumRunwayMonths,
                    revenueMultiplier = decision.revenueMultiplier,
                    recurringCommitment = decision.recurringCommitment,
                )
            }
        }
    }

    @Serializable
    enum class Focus { OVERVIEW, RUNWAY, MARGIN, BUDGET }

    /**
     * Values travel as strings, with null for unknown; in this service the status is UNKNOWN,
     * SIMULATED or CALCULATED_FROM_SYNTHETIC_INPUTS.
     */
    @Serializable
    data class Metric(
        val id: String,
        val value: String?,
        val unit: String,
        val currency: String?,
        val status: String,
        val basis: String,
    )

    @Serializable
    data class Advice(
        val rationale: String,
        val metricIds: List<String>,
        val proposedNextStep: String,
        val limitation: String,
    )

    /**
     * The first three fields are fixed labels with defaults; callers supply only the computed
     * content.
     */
    @Serializable
    data class Brief(
        val schemaVersion: String = "calder-development-brief-v1",
        val purpose: String = "SYNTHETIC_DEVELOPMENT_NOT_CERTIFIED",
        val reasoningMode: String = "DETERMINISTIC_RULES_NOT_MODEL_JUDGEMENT",
        val tenantId: String,
        val request: Request,
        val selectedMethods: List<String>,
        val metrics: List<Metric>,
        val advice: List<Advice>,
        val missingInformation: List<String>,
        val limitations: List<String>,
        val sourceSnapshotSha256: String,
        val sourceRows: List<FinanceImportService.StoredRow>,
        val analysis: CalderBaselineAnalysisService.BaselineAnalysis,
    )

    /**
     * Internal result that keeps the projection and runway options beside the brief for the
     * internal entry points.
     */
    data class DevelopmentAnalysis(
        val brief: Brief,
        val projection: FinancialCashFlowProjection.Report?,
        val runwayOptions: ExecutiveFinancialRunwayOptionsDto?,
    )

    /**
     * Besides ISO control characters, the Unicode line and paragraph separators are rejected,
     * keeping the question on one line.
     */
    private fun isControl(char: Char): Boolean = char.isISOControl() ||
        char == '\u2028' || char == '\u2029'

    private fun MutableList<Metric>.buildMetric(
        baseline: CalderBaselineAnalysisService.BaselineAnalysis,
        id: String,
        figure: CalderBaselineAnalysisService.Figure,
        unit: String,
        simulated: Boolean = false,
    ) = add(
        Metric(
            id,
            figure.value,
            unit,
            baseline.currency.takeUnless { it == "UNK" || unit == "percent" || unit == "months" },
            when {
                // Unknown takes precedence, so a simulated figure without a value still reports
                // UNKNOWN.
                figure.unknown -> "UNKNOWN"
                simulated -> "SIMULATED"
                else -> "CALCULATED_FROM_SYNTHETIC_INPUTS"
            },
            figure.basis,
        ),
    )

    companion object {
        // Used for the snapshot hash; encodeDefaults makes default-valued fields part of the
        // hashed text.
        private val json = Json { encodeDefaults = true }

        // One or two integer digits with up to six fractional digits; the range check below still
        // rejects values such as "10.5".
        private val multiplierSyntax = Regex("[0-9]{1,2}(?:\\.[0-9]{1,6})?")

        // Turns every metric into an observation, attaching budget context only to metrics whose
        // id matches a variance key built the same way as in the build step.
        internal fun financialObservations(
            metrics: List<Metric>,
            analysis: CalderBaselineAnalysisService.BaselineAnalysis,
        ): List<FinancialDecisionMethodPlanner.Observation> {
            val budgetById = analysis.budgetVariances.associateBy {
                "budget-variance:${it.category}:${it.period}:${it.currency}"
            }
            return metrics.map { metric ->
                val budget = budgetById[metric.id]
                FinancialDecisionMethodPlanner.Observation(
                    metric.id,
                    metric.value,
                    metric.basis,
                    budget?.let {
                        FinancialDecisionMethodPlanner.BudgetContext(
                            it.category,
                            it.period,
                            it.currency,
                            it.budget,
                        )
                    },
                )
            }
        }

        // Checks syntax first, then the numeric range. Example: "0.85" becomes 0.85, "11" passes
        // the pattern but fails the 0..10 check, and "-1" or "1e2" fail the pattern.
        private fun scenarioMultiplier(name: String, value: String): BigDecimal {
            require(value.matches(multiplierSyntax)) {
                "$name must be an explicit decimal with at most six fractional digits"
            }
            return value.toBigDecimal().also {
                require(it >= BigDecimal.ZERO && it <= BigDecimal.TEN) {
                    "development $name must be between 0 and 10"
                }
            }
        }
    }
}
