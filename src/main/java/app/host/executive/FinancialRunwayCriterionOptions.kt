/*
 * Computes four independent constant-rate alternatives for meeting an operator-declared runway
 * criterion of T months: a monthly cost cap, a monthly revenue floor, the cash required and the
 * extra cash needed, plus current monthly figures. evaluate checks the parameters and rejects a
 * basis that conflicts with the missing-input list. It then scales period cost and revenue totals
 * by the multipliers and takes recurring-cost headroom from FinancialRecurringCostCapacity. A
 * failed precondition or an oversized result yields an unavailable DTO that carries reasons
 * instead of amounts. describeHeadroom turns a headroom amount string into operator-facing text.
 */
package app.host.executive

import app.shared.contracts.http.ExecutiveFinancialRunwayOptionsDto

import java.math.BigDecimal
import java.math.RoundingMode

internal object FinancialRunwayCriterionOptions {
    const val METHOD_ID = "RUNWAY_CRITERION_INDEPENDENT_ALTERNATIVES"
    const val HEADROOM_METHOD_ID = "RUNWAY_CRITERION_RECURRING_COST_HEADROOM"
    const val HEADROOM_METRIC_ID = "criterion-monthly-cost-headroom"

    /**
     * Index i names the metric whose amount is values(report)[i], so this list and values() must
     * change together.
     */
    val metricIds = listOf(
        "criterion-monthly-cost-cap",
        "criterion-monthly-revenue-floor",
        "criterion-required-cash",
        "criterion-additional-cash",
    )

    fun describeHeadroom(value: String): String {
        // Accepts only an optional minus sign, digits and at most two decimals, within 128
        // characters; "12.5" passes, while "1e3" or "12.345" throws.
        if (value.length > 128 || !Regex("""-?[0-9]+(?:\.[0-9]{1,2})?""").matches(value)) {
            throw IllegalArgumentException("BOUNDED_RECURRING_COST_HEADROOM_REQUIRED")
        }
        val differentiated = value.toBigDecimal()
        // The sign picks the wording, so "0.00" takes the zero branch and "-40.00" reports a
        // needed reduction of 40.00.
        val implication = when (differentiated.signum()) {
            -1 -> "A monthly cost reduction of at least ${differentiated.abs().toPlainString()} in the source currency is needed to meet the operator criterion before any additional recurring commitment."
            0 -> "The model has no additional whole-cent monthly recurring-cost headroom at the operator criterion."
            else -> "The model supports at most ${differentiated.toPlainString()} per month in the source currency of additional recurring costs while meeting the operator criterion."
        }
        return "$implication This assumes immediate constant recurring costs over the full criterion period; compare fully loaded costs, one-off outlays and cash timing. This is not hiring affordability or permission to act."
    }

    /**
     * Order mirrors metricIds: cost cap, revenue floor, required cash, additional cash.
     */
    fun values(report: ExecutiveFinancialRunwayOptionsDto): List<String?> = listOf(
        report.maximumMonthlyCosts,
        report.minimumMonthlyRevenue,
        report.minimumRequiredCash,
        report.additionalCashNeeded,
    )

    /**
     * Keeps only the DTO from evaluate and drops the headroom fields.
     */
    fun calculate(
        basis: FinancialCashFlowProjection.Basis?,
        criterion: BigDecimal,
        costMultiplier: BigDecimal,
        revenueMultiplier: BigDecimal,
        missingInputs: List<String>,
    ): ExecutiveFinancialRunwayOptionsDto =
        evaluate(basis, criterion, costMultiplier, revenueMultiplier, missingInputs).options

    fun evaluate(
        basis: FinancialCashFlowProjection.Basis?,
        criterion: BigDecimal,
        costMultiplier: BigDecimal,
        revenueMultiplier: BigDecimal,
        missingInputs: List<String>,
    ): Evaluation {
        // Parameter checks run before the basis checks, so bad parameters fail even when no basis
        // exists.
        FinancialRecurringCostCapacity.requireParameters(criterion, costMultiplier, revenueMultiplier)
        val limitations = listOf(
            "SIMULATED SYNTHETIC DEV: each alternative changes one quantity while holding the other scenario assumptions fixed.",
            "The criterion is operator-declared, not approved company policy or a confirmed financial safety buffer.",
            "Cost caps round DOWN and required revenue/cash round UP to cents; current monthly figures round independently for display.",
            "Recurring-cost headroom rounds DOWN from original totals; negative headroom means a cost reduction is needed before adding recurring costs.",
            "Headroom assumes immediate constant recurring costs over the full criterion period; one-off outlays and hiring affordability are not established.",
            "Use original period totals, not displayed monthly averages; a rounded equality does not establish a confirmed buffer.",
            "Assumes nonnegative modeled revenue/costs, positive cash and positive burn; cash timing and complete accounts are unverified.",
            "No ability to reduce spending, raise revenue, obtain financing or undertake a hiring commitment is established.",
            "Recalculate actual assumptions and verify cash timing before relying on any alternative; this does not authorise an action.",
        )
        // Basis and missing inputs are mutually exclusive: a null basis needs at least one stated
        // gap, and a present basis with gaps is rejected below.
        if (basis == null) {
            require(missingInputs.isNotEmpty()) { "UNAVAILABLE_RUNWAY_OPTIONS_REQUIRE_EXPLICIT_GAPS" }
            return evaluateUnavailable(basis = null, criterion = criterion, limitations = limitations, reasons = missingInputs)
        }
        require(missingInputs.isEmpty()) { "RUNWAY_OPTIONS_BASIS_CONFLICTS_WITH_MISSING_INPUTS" }
        FinancialCashFlowProjection.requireBasis(basis)
        // Basis totals span reportingMonths months, so each monthly figure is a scaled total
        // divided by n.
        val n = BigDecimal(basis.reportingMonths)
        val cost = basis.costTotal.multiply(costMultiplier)
        val revenue = basis.revenueTotal.multiply(revenueMultiplier)
        // Burn is the net outflow over the whole reporting period, not per month.
        val burn = cost.subtract(revenue)
        val missing = buildList {
            if (basis.cash <= BigDecimal.ZERO) add("A positive cash balance is required for these finite-runway alternatives.")
            if (revenue < BigDecimal.ZERO) add("Negative modeled revenue requires separate review; nonnegative revenue is required for these alternatives.")
            if (burn <= BigDecimal.ZERO) add("Positive scenario burn is required; non-positive burn does not establish unlimited runway.")
        }
        // Headroom is computed before the preconditions are checked, so it is still attached when
        // the alternatives are unavailable.
        val headroom = FinancialRecurringCostCapacity.calculate(
            basis,
            criterion,
            costMultiplier,
            revenueMultiplier,
            missingInputs,
        )
        if (missing.isNotEmpty()) {
            // evaluateUnavailable sets headroom to null; copy puts back the computed amount and
            // joins its reasons with "; ".
            return evaluateUnavailable(basis = basis, criterion = criterion, limitations = limitations, reasons = missing).copy(
                monthlyRecurringCostHeadroom = headroom.amount,
                headroomUnavailableReason = headroom.unavailableReasons.takeIf { it.isNotEmpty() }?.joinToString("; "),
            )
        }

        // Worked example with multipliers of 1: n=3, C=9000, E=6000, R=1500, T=6 gives a monthly
        // burn of 1500 and a runway of exactly 6. So costCap=(27000+9000)/18=2000.00,
        // revenueFloor=(36000-27000)/18=500.00, requiredCash=4500*6/3=9000.00 and
        // additionalCash=0.00.
        val divisor = n.multiply(criterion)
        val opening = basis.cash.multiply(n)
        // FLOOR keeps the cap at or below the exact value, while CEILING keeps the minimums at or
        // above it. An explicit scale also stops divide from throwing on a non-terminating
        // quotient such as 1/3.
        val costCap = opening.add(revenue.multiply(criterion)).divide(divisor, 2, RoundingMode.FLOOR).toPlainString()
        // When cash alone covers T months of costs, the exact floor is negative and is reported as
        // 0.00.
        val revenueFloor = cost.multiply(criterion).subtract(opening).max(BigDecimal.ZERO).divide(divisor, 2, RoundingMode.CEILING).toPlainString()
        val requiredCash = burn.multiply(criterion).divide(n, 2, RoundingMode.CEILING).toPlainString()
        // Same clamp: cash beyond the required amount yields 0.00, never a negative need.
        val additionalCash = burn.multiply(criterion).subtract(opening).max(BigDecimal.ZERO).divide(n, 2, RoundingMode.CEILING).toPlainString()
        // HALF_UP is used here only for display; the alternatives above come from the unrounded
        // totals.
        val currentCosts = cost.divide(n, 2, RoundingMode.HALF_UP).toPlainString()
        val currentRevenue = revenue.divide(n, 2, RoundingMode.HALF_UP).toPlainString()
        val all = listOf(costCap, revenueFloor, requiredCash, additionalCash, currentCosts, currentRevenue)
        // Every amount must fit the 128-character bound of the numeric contract, the same limit
        // describeHeadroom applies to its input.
        if (all.any { it.length > 128 }) {
            return evaluateUnavailable(basis, criterion, limitations, listOf("RUNWAY_OPTIONS_RESULT_OUT_OF_BOUNDS: an amount exceeds the bounded financial numeric contract."))
        }

        val options = ExecutiveFinancialRunwayOptionsDto(
            currency = basis.currency,
            available = true,
            criterionMonths = criterion.toPlainString(),
            currentMonthlyCosts = currentCosts,
            currentMonthlyRevenue = currentRevenue,
            maximumMonthlyCosts = costCap,
            minimumMonthlyRevenue = revenueFloor,
            minimumRequiredCash = requiredCash,
            additionalCashNeeded = additionalCash,
            assumptions = "For T=${criterion.toPlainString()}, n=${basis.reportingMonths}, C=${basis.cash.toPlainString()}, R=${basis.revenueTotal.toPlainString()} x ${revenueMultiplier.toPlainString()}, E=${basis.costTotal.toPlainString()} x ${costMultiplier.toPlainString()}: cost cap=(C*n+R*T)/(n*T); nonnegative revenue floor=max(0,(E*T-C*n)/(n*T)); required cash=(E-R)*T/n; additional cash=max(0,((E-R)*T-C*n)/n). monthly recurring cost headroom=(C*n-(E-R)*T)/(n*T). These are independent constant-rate alternatives, not a combined recommendation.",
            limitations = limitations,
        )
        return Evaluation(
            options = options,
            monthlyRecurringCostHeadroom = headroom.amount,
            headroomUnavailableReason = headroom.unavailableReasons.takeIf { it.isNotEmpty() }?.joinToString("; "),
        )
    }

    /**
     * Builds a DTO with no amounts and with duplicate reasons removed. Currency defaults to the
     * basis currency, which is null when no basis exists.
     */
    private fun evaluateUnavailable(
        basis: FinancialCashFlowProjection.Basis?,
        criterion: BigDecimal,
        limitations: List<String>,
        reasons: List<String>,
        currency: String? = basis?.currency,
    ): Evaluation = Evaluation(
        options = ExecutiveFinancialRunwayOptionsDto(
            currency = currency,
            available = false,
            criterionMonths = criterion.toPlainString(),
            unavailableReasons = reasons.distinct(),
            assumptions = "No runway alternatives were calculated.",
            limitations = limitations,
        ),
        monthlyRecurringCostHeadroom = null,
    )

    /**
     * Pairs the DTO with the headroom string. The reason is null when headroom had no unavailable
     * reasons.
     */
    data class Evaluation(
        val options: ExecutiveFinancialRunwayOptionsDto,
        val monthlyRecurringCostHeadroom: String?,
        val headroomUnavailableReason: String? = null,
    )
}
