/*
 * Turns a typed financial decision request plus host-computed observations into a decision plan.
 * It checks the request, maps the objective to an analysis family, works out which calculations
 * and metric ids are required, and reports which of them are ready or missing. Each observation is
 * keyed by a unique id and carries either a displayed decimal string or a null value with a basis
 * that explains the gap. Each describe helper turns one displayed figure into cautionary prose.
 * plan chooses among the helpers by family and request options to build the summary, the inputs to
 * confirm and the limitations of the returned DTO.
 */
package app.host.executive

import app.shared.contracts.http.ExecutiveFinancialCalculationReadiness
import app.shared.contracts.http.ExecutiveFinancialDecisionPlanDto
import app.shared.contracts.http.ExecutiveFinancialDecisionRequestDto
import app.shared.contracts.http.ExecutiveFinancialObjective
import app.shared.contracts.http.ExecutiveFinancialRunwayComparison

import java.math.BigDecimal

/**
 * Holds no state of its own; each function works only from its arguments and the helper objects it
 * calls, so calls do not depend on one another.
 */
object FinancialDecisionMethodPlanner {
    /**
     * plan uses the family to choose required metrics, comparisons and narrative helpers, and more
     * than one objective can share a family.
     */
    enum class AnalysisFamily { RUNWAY, MARGIN, BUDGET }

    /**
     * Matching key for one budget comparison; category, period and currency must reappear, in that
     * order, in the owning observation's id, and budget must parse as a decimal because its sign
     * is tested.
     */
    data class BudgetContext(
        val category: String,
        val period: String,
        val currency: String,
        val budget: String
    )

    /**
     * One host-retrieved metric whose value is a displayed decimal string, or null when
     * unavailable, in which case plan reports basis as the reason; ids must be unique within a
     * plan call.
     */
    data class Observation(
        val id: String,
        val value: String?,
        val basis: String,
        val budgetContext: BudgetContext? = null
    )

    /**
     * The when covers every enum constant with no else, so a new objective fails to compile until
     * it is given a family; RUNWAY_BUFFER and HIRING_COMMITMENT both map to RUNWAY.
     */
    fun family(objective: ExecutiveFinancialObjective): AnalysisFamily = when (objective) {
        ExecutiveFinancialObjective.RUNWAY_BUFFER, ExecutiveFinancialObjective.HIRING_COMMITMENT -> AnalysisFamily.RUNWAY
        ExecutiveFinancialObjective.PRICING_REVIEW -> AnalysisFamily.MARGIN
        ExecutiveFinancialObjective.BUDGET_RECONCILIATION -> AnalysisFamily.BUDGET
    }

    // Classifies a displayed runway value against a caller-supplied minimum; a missing value stays unknown.
    fun compareRunway(
        value: String?,
        minimum: BigDecimal
    ): ExecutiveFinancialRunwayComparison {
        // A zero or negative criterion throws IllegalArgumentException before the value is read,
        // so a null value with a bad criterion still throws instead of returning UNKNOWN_RUNWAY.
        require(minimum.compareTo(BigDecimal.ZERO) > 0) { "POSITIVE_RUNWAY_CRITERION_REQUIRED" }
        // compareTo ignores scale: value "6.0" against minimum 6 gives 0 and lands in the boundary
        // case, while "5.9" gives below. A non-numeric value throws NumberFormatException from
        // toBigDecimal.
        val comparison = value?.toBigDecimal()?.compareTo(minimum) ?: return ExecutiveFinancialRunwayComparison.UNKNOWN_RUNWAY
        return when {
            comparison < 0 -> ExecutiveFinancialRunwayComparison.BELOW_OPERATOR_DEV_FLOOR
            comparison == 0 -> ExecutiveFinancialRunwayComparison.DISPLAY_BOUNDARY_UNCERTAIN
            else -> ExecutiveFinancialRunwayComparison.ABOVE_OPERATOR_DEV_FLOOR
        }
    }

    // Interprets only the host-displayed cash aggregate; a positive value needs no note.
    internal fun describeCashBuffer(value: String?): String? = value?.let {
        // Non-numeric input throws NumberFormatException. Example: "0.00" has signum 0 and gets
        // the zero-after-rounding wording, "-12.5" gets the negative wording, and return@let null
        // makes any positive value return null for the whole function.
        val signum = it.toBigDecimal().signum()
        if (signum > 0) return@let null
        val state = if (signum == 0) "zero after rounding" else "negative"
        // The same sign split picks the advice: zero asks for unrounded balances, while negative
        // also asks for reconciliation of source balances and overdrafts.
        val verification = if (signum == 0) {
            "Verify unrounded balances, account coverage, restrictions"
        } else {
            "Reconcile source balances and overdrafts; verify account coverage, restrictions"
        }
        "Displayed imported cash subtotal is $state; a usable cash buffer is not established. $verification and near-term payment and collection timing before considering a new commitment. This subtotal alone does not establish current bank availability, insolvency or authority to spend."
    }

    // Describes a zero or negative displayed net monthly burn; a positive value needs no note.
    internal fun describeOperatingBurn(value: String?): String? = value?.let {
        // Uses the same parse and positive-means-null rule as describeCashBuffer; for example
        // "-300" gives the negative wording and "0" the break-even caveat.
        val signum = it.toBigDecimal().signum()
        if (signum > 0) return@let null
        val meaning = if (signum == 0) {
            "Displayed imported net monthly burn is zero after rounding; this does not establish operating break-even. Inspect the unrounded monthly flows."
        } else {
            "Displayed imported net monthly burn is negative: captured revenue exceeds captured direct and operating cost magnitudes under the existing import conventions, not verified cash generation or company profitability."
        }
        "$meaning Check transaction signs, missing or delayed cost records, collection timing, taxes, debt payments and capital expenditure before considering a commitment. Neither this result nor an unavailable finite runway establishes unlimited runway, financial resilience or authority to spend."
    }

    // Explains only the scenario-runway calculation by comparing the displayed baseline and scenario.
    internal fun describeRunwaySensitivity(
        baseline: String?,
        scenario: String?,
        includesRevenue: Boolean
    ): String {
        // If either side is missing, the generic gap message is returned, so no comparison is ever
        // attempted against a null.
        if (baseline == null || scenario == null) {
            return "A finite baseline/scenario runway comparison is not established. Resolve the reported input gaps before using it for a commitment."
        }
        // The subject and its verb agree in number: plural assumptions take "shorten"/"extend",
        // while the single cost assumption takes "shortens"/"extends".
        val subject = if (includesRevenue) "cost and revenue assumptions" else "cost assumption"
        // BigDecimal.compareTo returns -1, 0 or 1, which match the branch labels. Example:
        // baseline "8" and scenario "6.5" give -1 and the shortens wording, quoting both strings
        // as displayed, while "8.0" against "8" gives 0 and the equal wording.
        return when (scenario.toBigDecimal().compareTo(baseline.toBigDecimal())) {
            -1 -> "The requested $subject ${if (includesRevenue) "shorten" else "shortens"} modeled runway from $baseline to $scenario months. Compare the imported baseline and requested scenario; verify cash timing and ${if (includesRevenue) "validate the revenue assumption against sales and cash-collection evidence" else "verify cost feasibility"}; finite runway is not spending approval."
            1 -> "The requested $subject ${if (includesRevenue) "extend" else "extends"} modeled runway from $baseline to $scenario months only ${if (includesRevenue) "if both cost and revenue assumptions are feasible; modeled revenue is not a forecast or assurance of market response." else "if the assumed costs are achievable without the unmodeled revenue or service effects."}"
            else -> "The displayed baseline and scenario runway are both $baseline months. This rounded calculation does not establish an economic advantage or spending authority."
        }
    }

    // Interprets only the host-displayed gross-margin aggregate.
    internal fun describeGrossMargin(value: String?): String = value?.let {
        // A null value skips the let and falls through to the elvis message, and a non-numeric
        // value throws. Example: "-3.2" reports direct costs above revenue and "0.0" gets the
        // rounded-zero caveat.
        val margin = it.toBigDecimal()
        when {
            margin.signum() < 0 -> "Imported direct costs exceed revenue: displayed gross margin is $it percent. Check direct-cost allocation and revenue recognition before relying on sales growth or changing prices; gross margin excludes operating costs and does not establish overall profitability or cash generation."
            margin.signum() == 0 -> "Displayed gross margin is $it percent. This rounded result does not establish a confirmed buffer after direct costs; inspect unrounded revenue and direct-cost inputs before using it for pricing. Operating costs and cash timing still require separate evidence."
            else -> "Displayed gross margin is $it percent before operating costs. Check direct-cost allocation and revenue recognition; positive gross margin does not establish overall profitability, cash generation or an acceptable price."
        }
    } ?: "Gross margin is not established by the imported evidence. Resolve the reported revenue and direct-cost gaps before using it for pricing."

    // Compares matched observations one context at a time. Transaction signs and budget
    // conventions are not normalized here; an observation without context or with an unknown
    // category keeps its variance unclassified rather than guessing revenue/cost.
    internal fun describeBudgetVariances(observations: List<Observation>): String {
        // Only observations whose id carries the budget-variance prefix are compared; the other
        // metrics in the same list are ignored.
        val contexts = observations.filter { it.id.startsWith("budget-variance:") }
        if (contexts.isEmpty()) {
            return "Budget variance is not established. Supply matching actual and budget entries for the same category, period and currency."
        }
        // Each entry becomes a label-conclusion pair; an entry without context uses its raw id as
        // the label.
        val comparisons = contexts.map { observation ->
            val context = observation.budgetContext ?: return@map observation.id to
                "Budget classification and sign convention are not established. Verify the matched source metadata before interpreting its displayed variance."
            // If a context disagrees with its id, the whole description aborts with
            // IllegalArgumentException instead of skipping that one entry.
            require(observation.id == "budget-variance:${context.category}:${context.period}:${context.currency}") {
                "BUDGET_OBSERVATION_CONTEXT_MISMATCH"
            }
            val variance = observation.value?.toBigDecimal()
            // Branch order matters. A null variance is reported before the budget sign is checked,
            // a negative budget blocks any direction claim, and zero is reported before category
            // direction. The category tests use prefixes, so "revenue-services" counts as revenue.
            val conclusion = when {
                variance == null -> "Budget variance is not established. Resolve missing matching actual entries; an absent actual is not zero."
                context.budget.toBigDecimal().signum() < 0 -> "The imported budget is negative while actuals are compared as magnitudes. Confirm the budget sign convention before classifying the variance."
                variance.signum() == 0 -> "Displayed variance is zero after rounding. Inspect unrounded actual and budget inputs before claiming exact alignment or available cash."
                context.category.startsWith("revenue") -> when {
                    variance.signum() < 0 -> "Displayed revenue magnitude is below the imported budget; this is not a cost saving. Investigate price and volume changes, recognition, refunds and cash collection."
                    else -> "Displayed revenue magnitude is above the imported budget. Verify recognition, refunds and cash collection; the difference is not spendable cash."
                }
                // For costs, a positive variance means above budget; this reads the sign the
                // opposite way from revenue, where a negative variance means a shortfall.
                context.category.startsWith("direct-cost") || context.category.startsWith("opex") -> when {
                    variance.signum() > 0 -> "Displayed cost magnitude is above the imported budget. Investigate timing, allocation and business scope; this is not an instruction to cut costs."
                    else -> "Displayed cost magnitude is below the imported budget. Check completeness and deferred invoices before treating the difference as a sustainable saving or spending allowance."
                }
                else -> "The variance's financial direction is not classified for this category. Confirm its meaning instead of inferring revenue or costs."
            }
            "${context.category} @ ${context.period} (${context.currency})" to conclusion
        }
        // Entries with identical conclusions are merged, and groupBy keeps first-seen order. For
        // example, "opex-a @ P1 (EUR)" and "opex-b @ P1 (EUR)", both above budget, become one
        // sentence, "opex-a @ P1 (EUR); opex-b @ P1 (EUR): Displayed cost magnitude ...", followed
        // by the fixed closing caveat.
        return comparisons
            .groupBy({ it.second }, { it.first })
            .entries.joinToString(" ") { (conclusion, labels) -> "${labels.joinToString("; ")}: $conclusion" } +
            " Verify original transaction signs, unrounded totals and the budget sign convention before drawing conclusions. Compare each category, period and currency separately; do not net variances into a spending allowance. A budget comparison does not establish profitability, cash availability or spending authority."
    }

    fun plan(
        request: ExecutiveFinancialDecisionRequestDto,
        sourceSnapshotSha256: String,
        observations: List<Observation>
    ): ExecutiveFinancialDecisionPlanDto {
        // Request-level validation is delegated to FinancialQuestionIntake before any other check,
        // so its failures surface first.
        FinancialQuestionIntake.requireMatches(request)
        // Only exactly 64 lowercase hex characters pass; uppercase hex or any other length throws
        // SOURCE_SNAPSHOT_HASH_REQUIRED.
        require(sourceSnapshotSha256.matches(Regex("[0-9a-f]{64}"))) { "SOURCE_SNAPSHOT_HASH_REQUIRED" }
        // Duplicates are rejected because associateBy below would otherwise keep only the last
        // observation for each id.
        require(observations.map { it.id }.distinct().size == observations.size) { "DUPLICATE_FINANCIAL_OBSERVATION" }
        val byId = observations.associateBy { it.id }
        // Maps each calculation name to the metric ids it needs. linkedMapOf keeps insertion
        // order, which becomes the order of requiredCalculations, and stays mutable so optional
        // calculations can be appended below.
        val required = when (family(request.objective)) {
            // The name of the scenario calculation depends on whether a revenue multiplier was
            // given, but its metric ids are the same either way.
            AnalysisFamily.RUNWAY -> linkedMapOf(
                "NET_MONTHLY_BURN" to listOf("net-monthly-burn"),
                "RUNWAY_MONTHS" to listOf("cash", "net-monthly-burn", "runway"),
                (if (request.revenueMultiplier == null) "COST_SCENARIO_RUNWAY_MONTHS" else "COST_REVENUE_SCENARIO_RUNWAY_MONTHS") to listOf("cash", "scenario-runway")
            )
            AnalysisFamily.MARGIN -> linkedMapOf(
                "GROSS_MARGIN_PERCENT" to listOf("monthly-revenue", "monthly-direct-costs", "gross-margin")
            )
            // Budget ids are taken from the supplied observations themselves, so they can never be
            // absent from byId, only null-valued; with no budget observations the list is empty.
            AnalysisFamily.BUDGET -> linkedMapOf(
                "BUDGET_VARIANCE" to observations.filter { it.id.startsWith("budget-variance:") }.map { it.id }
            )
        }
        if (request.includeRunwayOptions) {
            val runwayCriterionRequested = family(request.objective) == AnalysisFamily.RUNWAY &&
                request.minimumRunwayMonths != null
            // Runway options are accepted only for a runway-family objective with an explicit
            // minimum; otherwise the flag throws instead of being ignored.
            require(runwayCriterionRequested) {
                "RUNWAY_OPTIONS_REQUIRE_RUNWAY_OBJECTIVE_AND_AN_EXPLICIT_CRITERION"
            }
            // The criterion metric ids go through the same missing and ready checks as the core
            // calculations.
            required["RUNWAY_CRITERION_INDEPENDENT_ALTERNATIVES"] =
                FinancialRunwayCriterionOptions.metricIds
            required["RUNWAY_CRITERION_RECURRING_COST_HEADROOM"] = listOf(
                "criterion-monthly-cost-headroom"
            )
        }
        // A recurring commitment needs opted-in runway options, a runway objective and a minimum,
        // and it must also pass FinancialCommitmentComparison.requireValid.
        request.recurringCommitment?.let { commitment ->
            require(
                request.includeRunwayOptions && family(request.objective) == AnalysisFamily.RUNWAY &&
                    request.minimumRunwayMonths != null
            ) { "COMMITMENT_COMPARISON_REQUIRES_OPTED_IN_RUNWAY_OPTIONS" }
            FinancialCommitmentComparison.requireValid(commitment)
            required["RECURRING_COMMITMENT_CAPACITY_COMPARISON"] =
                FinancialCommitmentComparison.metricIds
        }
        // The projection horizon must be 1 to 24 months inclusive; 0 or 25 throws, and so does any
        // non-runway objective.
        request.projectionMonths?.let { months ->
            require(months in 1..24 && family(request.objective) == AnalysisFamily.RUNWAY) {
                "PROJECTION_REQUIRES_1_TO_24_MONTHS_AND_RUNWAY_OBJECTIVE"
            }
            required["CONSTANT_RATE_CASH_FLOW_SENSITIVITY"] =
                FinancialCashFlowProjection.metricIds
        }
        // The ids are flattened and deduplicated, so "cash", which both runway calculations need,
        // is checked and reported only once.
        val requiredIds = required.values.flatten().distinct()
        // Absent ids and null-valued ids get different gap messages; a null value reuses the
        // observation's own basis text.
        val missing = requiredIds.mapNotNull { id ->
            val observation = byId[id]
            when {
                observation == null -> "$id: no host-retrieved calculation"
                observation.value == null -> "$id: ${observation.basis}"
                else -> null
            }
        }.toMutableList()
        // An empty budget list produces no per-id gaps, so this generic entry makes readiness
        // UNAVAILABLE instead of COMPLETE.
        if (family(request.objective) == AnalysisFamily.BUDGET && requiredIds.isEmpty()) {
            missing += "Supply matching actual and budget entries for the same category, period and currency."
        }
        // A calculation is ready only when it has ids and every one of them has a value; an empty
        // id list is never ready.
        val calculations = required.filterValues { ids ->
            ids.isNotEmpty() && ids.all { byId[it]?.value != null }
        }.keys.toList()
        // Example: in the runway family, with cash valued and net-monthly-burn null, there are
        // missing entries but one valued id, so readiness is PARTIAL; with no valued ids it is
        // UNAVAILABLE.
        val readiness = when {
            missing.isEmpty() -> ExecutiveFinancialCalculationReadiness.COMPLETE
            requiredIds.any { byId[it]?.value != null } -> ExecutiveFinancialCalculationReadiness.PARTIAL
            else -> ExecutiveFinancialCalculationReadiness.UNAVAILABLE
        }
        // Each objective contributes at least one entry, and removals below only happen alongside
        // an insertion, so inputs.first() always has an element.
        val inputs = when (request.objective) {
            ExecutiveFinancialObjective.RUNWAY_BUFFER -> listOf("Verify cash timing, committed payments and the completeness of the imported financial periods.")
            ExecutiveFinancialObjective.HIRING_COMMITMENT -> listOf("Supply the fully loaded incremental monthly hiring cost, start date and commitment duration.", "Check committed tax, debt and supplier cash flows and the feasibility of the scenario assumptions.")
            ExecutiveFinancialObjective.PRICING_REVIEW -> listOf("Supply the proposed price and evidence for the expected sales-volume response.", "Validate direct-cost allocation and full operating costs before making a profitability claim.")
            ExecutiveFinancialObjective.BUDGET_RECONCILIATION -> listOf("Explain the matched source discrepancies before recommending a budget change or cost reduction.")
        }.toMutableList()
        if (family(request.objective) == AnalysisFamily.RUNWAY && request.minimumRunwayMonths == null) {
            // Inserted at index 0 so that it becomes the first input, which nextStep may quote.
            inputs.add(0, "Specify the minimum runway comparison criterion; none is inferred.")
        }
        if (request.businessQuestion != null && request.questionIntake == null) {
            inputs += "Confirm that the explicit objective matches the question; free-text figures and instructions were not interpreted."
        }
        // Commitment requests have already passed the criterion checks, so the criterion prompt is
        // absent here; the hiring-cost prompt is swapped for a declared-cost prompt placed first.
        if (request.recurringCommitment != null) {
            inputs.remove("Supply the fully loaded incremental monthly hiring cost, start date and commitment duration.")
            inputs.add(0, "Verify that declared monthly and upfront costs are complete; confirm start date, commitment duration and cash timing.")
        }
        if (family(request.objective) == AnalysisFamily.RUNWAY) {
            if (request.revenueMultiplier != null) {
                inputs += "Validate the revenue sensitivity against sales and cash-collection evidence; it is a what-if assumption, not a forecast."
            }
            when {
                // BigDecimal comparison operators use compareTo, so a multiplier of "1.00" matches
                // neither branch and adds no prompt.
                request.costMultiplier.toBigDecimal() < BigDecimal.ONE -> inputs += "Confirm cost reductions are achievable without unmodeled effects on revenue, delivery, obligations or service quality."
                request.costMultiplier.toBigDecimal() > BigDecimal.ONE -> inputs += "Validate the cost increase against supplier, staffing and contract evidence; confirm whether revenue response or one-off charges are excluded."
            }
        }
        // Uses the scenario runway, not the baseline, and is skipped when a commitment is present
        // so that the commitment comparison governs instead.
        val criterionComparison = request.minimumRunwayMonths
            ?.takeIf { family(request.objective) == AnalysisFamily.RUNWAY && request.recurringCommitment == null }
            ?.let { compareRunway(byId["scenario-runway"]?.value, it.toBigDecimal()) }
        // Headroom wording applies only to HIRING_COMMITMENT with options turned on; a missing or
        // null headroom value leaves it null.
        val runwayCriterion = if (
            request.includeRunwayOptions && request.objective == ExecutiveFinancialObjective.HIRING_COMMITMENT
        ) {
            byId["criterion-monthly-cost-headroom"]?.value
                ?.let(FinancialRunwayCriterionOptions::describeHeadroom)
        } else null
        // The comparison is described only when its calculation is listed as ready; otherwise it
        // stays null.
        val commitmentComparison = request.recurringCommitment
            ?.takeIf { "RECURRING_COMMITMENT_CAPACITY_COMPARISON" in calculations }
            ?.let { FinancialCommitmentComparison.describe(byId["commitment-monthly-cost-remainder"]?.value) }
        // A requested projection whose metrics are not all valued yields UNAVAILABLE without
        // parsing any counts.
        val projectionLiquidity = request.projectionMonths?.let { months ->
            if ("CONSTANT_RATE_CASH_FLOW_SENSITIVITY" !in calculations) {
                FinancialCashFlowProjection.LiquidityCondition.UNAVAILABLE
            } else {
                // Each count must parse as an Int; a missing or non-integer count throws instead
                // of being read as zero.
                val shortfallPointCount = byId["projection-shortfall-point-count"]?.value?.toIntOrNull()
                    ?: throw IllegalArgumentException("INVALID_PROJECTION_LIQUIDITY_COUNTS")
                val zeroPointCount = byId["projection-zero-cash-point-count"]?.value?.toIntOrNull()
                    ?: throw IllegalArgumentException("INVALID_PROJECTION_LIQUIDITY_COUNTS")
                // The length is capped at 128 characters before parsing, and the string must then
                // be a valid decimal; either failure throws the same code.
                val endingCash = (byId["projection-ending-cash"]?.value
                    ?.takeIf { it.length <= 128 }
                    ?: throw IllegalArgumentException("INVALID_PROJECTION_ENDING_CASH"))
                    .toBigDecimalOrNull()
                    ?: throw IllegalArgumentException("INVALID_PROJECTION_ENDING_CASH")
                // Negative ending cash with zero or fewer shortfall points is an inconsistent pair
                // and is rejected.
                require(!(endingCash < BigDecimal.ZERO && shortfallPointCount <= 0)) {
                    "INVALID_PROJECTION_LIQUIDITY_COUNTS"
                }
                FinancialCashFlowProjection.liquidityCondition(
                    shortfallPointCount, zeroPointCount, months
                )
            }
        }
        val projectionNextStep = projectionLiquidity?.let(FinancialCashFlowProjection::nextStep)

        val sensitivity = if (family(request.objective) == AnalysisFamily.RUNWAY) {
            // The baseline case is a cost multiplier equal to one and a revenue multiplier equal
            // to one or absent; it produces no sensitivity text.
            val isContractualBaseline = request.costMultiplier.toBigDecimal().compareTo(BigDecimal.ONE) == 0 &&
                (request.revenueMultiplier?.toBigDecimal() ?: BigDecimal.ONE).compareTo(BigDecimal.ONE) == 0
            if (isContractualBaseline) null else describeRunwaySensitivity(
                byId["runway"]?.value,
                byId["scenario-runway"]?.value,
                request.revenueMultiplier != null
            )
        } else null
        val margin = if (family(request.objective) == AnalysisFamily.MARGIN) {
            describeGrossMargin(byId["gross-margin"]?.value)
        } else null
        val budget = if (family(request.objective) == AnalysisFamily.BUDGET) {
            describeBudgetVariances(observations)
        } else null
        // Collects the cash and burn notes, which are non-null only for zero or negative displayed
        // figures.
        val cashSignAndRunway = if (family(request.objective) == AnalysisFamily.RUNWAY) {
            listOfNotNull(describeCashBuffer(byId["cash"]?.value), describeOperatingBurn(byId["net-monthly-burn"]?.value))
        } else emptyList()
        // The first matching branch wins: the commitment result, then missing inputs, the boundary
        // case, headroom, below-criterion, and finally family narratives joined with the first
        // input to confirm.
        val nextStep = when {
            commitmentComparison != null -> commitmentComparison + if (missing.isEmpty()) "" else
                " Other requested calculations remain unavailable; review their reported gaps. Overall calculation readiness remains partial."
            missing.isNotEmpty() -> "Review the reported missing inputs or calculation applicability before relying on this analysis."
            criterionComparison == ExecutiveFinancialRunwayComparison.DISPLAY_BOUNDARY_UNCERTAIN -> "The displayed runway equals the criterion after rounding. Inspect unrounded inputs and cash timing; no confirmed buffer is established."
            runwayCriterion != null -> runwayCriterion
            criterionComparison == ExecutiveFinancialRunwayComparison.BELOW_OPERATOR_DEV_FLOOR -> "The modeled scenario is below the operator runway criterion. Revise assumptions or compare alternatives before considering the commitment."
            margin != null -> "$margin ${inputs.first()}"
            budget != null -> "$budget ${inputs.first()}"
            sensitivity != null -> "$sensitivity ${inputs.first()}"
            else -> inputs.first()
        }
        // The next step leads when inputs are missing or a comparison applies; otherwise the observations come first.
        val orderedSummary = if (missing.isEmpty() && commitmentComparison == null && criterionComparison == null) {
            (cashSignAndRunway + nextStep).joinToString(" ")
        } else (listOf(nextStep) + cashSignAndRunway).joinToString(" ")
        // Without a question intake, a fixed marker string is returned in place of an
        // interpretation.
        val interpretationSummary = request.questionIntake?.interpretation
            ?: "EXPLICIT_OBJECTIVE_FREE_TEXT_NOT_INTERPRETED"
        // Projection guidance, when requested, always comes before the rest of the summary.
        val summary = (listOfNotNull(projectionNextStep) + orderedSummary)
            .joinToString(" ")
        // knownMetricIds lists every required id whether valued or not, while readyCalculations
        // holds calculation names rather than ids.
        return ExecutiveFinancialDecisionPlanDto(
            sourceSnapshotSha256 = sourceSnapshotSha256,
            objective = request.objective,
            businessQuestionInterpretation = interpretationSummary,
            requiredCalculations = required.keys.toList(),
            readyCalculations = calculations,
            readiness = readiness,
            knownMetricIds = requiredIds,
            missingInputs = missing,
            userInputsToConfirm = inputs,
            plainLanguageSummary = summary,
            limitations = listOf(
                if (request.questionIntake == null) {
                    "Method selection follows an explicit typed objective, not general financial-language understanding."
                } else {
                    "Method selection follows a matched whole-question template, not general financial-language understanding."
                },
                "Complete calculations do not establish decision sufficiency, financial competence or permission to act.",
                "Cost and revenue multipliers and any runway floor are assumptions, not a hiring quote, forecast or company policy.",
                "Missing or non-applicable figures remain unknown; non-positive burn does not prove unlimited runway."
            ) + request.questionIntake?.limitations.orEmpty() + listOfNotNull(
                "The operating forecast excludes the proposal.".takeIf {
                    request.recurringCommitment != null
                }
            ),
            runwayComparison = criterionComparison,
            commitmentComparison = request.recurringCommitment?.let {
                // Status is computed for any commitment request, even when its calculation was not
                // ready, in which case the remainder value passed may be null.
                FinancialCommitmentComparison.status(byId["commitment-monthly-cost-remainder"]?.value)
            }
        )
    }
}
