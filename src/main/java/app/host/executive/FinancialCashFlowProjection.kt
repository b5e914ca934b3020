/*
 * Builds a constant-rate cash projection from imported period totals scaled by revenue and cost
 * multipliers, then classifies liquidity from it. calculate validates its inputs and returns one
 * of two report shapes. An unavailable report has no points, a null currency and a non-empty list
 * of missing inputs. A complete report has points for months 0 through months and no missing
 * inputs. assessLiquidity accepts only these two shapes and re-checks each point's condition
 * against its cash string. It counts negative and zero points, and liquidityCondition turns those
 * counts into a condition; nextStep maps a condition to follow-up text.
 */
package app.host.executive

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency

/**
 * Deterministic 1-24 month cash-flow sensitivity over imported totals.
 *
 * This is not a forecast model: it isolates the mathematical effect of an
 * explicit revenue multiplier and cost multiplier on one imported currency.
 */
object FinancialCashFlowProjection {
    const val METHOD_ID = "CONSTANT_RATE_CASH_FLOW_SENSITIVITY"
    const val ENDING_CASH_ID = "projection-ending-cash"
    const val SHORTFALL_POINTS_ID = "projection-shortfall-point-count"
    const val ZERO_CASH_POINTS_ID = "projection-zero-cash-point-count"

    /**
     * Same ids as the ending cash, shortfall count and zero-cash count carried by
     * LiquidityAssessment.
     */
    val metricIds = listOf(ENDING_CASH_ID, SHORTFALL_POINTS_ID, ZERO_CASH_POINTS_ID)

    /**
     * revenueTotal and costTotal cover reportingMonths months of imported data; cash is the
     * opening balance at month 0. requireBasis rejects a negative costTotal but allows negative
     * cash and revenueTotal.
     */
    data class Basis(
        val cash: BigDecimal,
        val revenueTotal: BigDecimal,
        val costTotal: BigDecimal,
        val reportingMonths: Int,
        val currency: String
    )

    enum class CashCondition { POSITIVE, ZERO, NEGATIVE }

    /**
     * Money fields are two-decimal strings, while cashCondition comes from the unrounded value.
     */
    data class Point(
        val month: Int,
        val cumulativeRevenue: String,
        val cumulativeExpenses: String,
        val cash: String,
        val cashCondition: CashCondition
    )

    data class Report(
        val months: Int,
        val currency: String?,
        val points: List<Point>,
        val missingInputs: List<String>,
        val explanation: String,
        val limitations: List<String>
    )

    /** Point condition follows the unrounded cash; displayed money cells are rounded to two decimals. */
    fun calculate(
        basis: Basis?,
        months: Int,
        costMultiplier: BigDecimal,
        revenueMultiplier: BigDecimal,
        missingInputs: List<String>,
    ): Report {
        /**
         * The range yields between 2 and 25 points, because month 0 is included.
         */
        require(months in 1..24) { "PROJECTION_MONTHS_MUST_BE_BETWEEN_1_AND_24" }
        require(costMultiplier >= BigDecimal.ZERO && revenueMultiplier >= BigDecimal.ZERO) {
            "PROJECTION_MULTIPLIERS_MUST_NOT_BE_NEGATIVE"
        }
        val limitations = listOf(
            "SIMULATED SYNTHETIC DEV: constant-rate sensitivity, not a validated company cash-flow forecast.",
            "Assumes imported revenue and costs translate into cash at a constant monthly rate; payment timing is unverified.",
            "No seasonality, tax, debt, financing, hiring commitments or customer demand response is inferred.",
            "Month numbers are elapsed model periods, not calendar dates or evidence of complete source-month coverage.",
            "Money cells round independently to two decimals; calculations use original totals, not displayed averages.",
            "Negative modeled cash is an unfunded shortfall, not an assumed overdraft or permission to spend."
        )
        if (basis == null) {
            require(missingInputs.isNotEmpty()) { "UNAVAILABLE_PROJECTION_REQUIRES_EXPLICIT_GAPS" }
            // Duplicate gap names collapse to one, keeping first-seen order.
            return Report(months, null, emptyList(), missingInputs.distinct(), "No cash projection was calculated.", limitations)
        }
        /**
         * A present basis alongside reported gaps is treated as contradictory rather than
         * partially usable.
         */
        require(missingInputs.isEmpty()) { "PROJECTION_BASIS_CONFLICTS_WITH_MISSING_INPUTS" }
        requireBasis(basis)
        // Amounts stay scaled by the reporting months and are divided only once, when rounded for display.
        val monthFactor = BigDecimal(basis.reportingMonths)
        val monthlyRevenue = basis.revenueTotal.multiply(revenueMultiplier)
        val monthlyCost = basis.costTotal.multiply(costMultiplier)
        val openingNumerator = basis.cash.multiply(monthFactor)
        /**
         * Example: cash 1000, revenueTotal 3000, costTotal 3600, reportingMonths 3, both
         * multipliers 1. The numerator is 3000 + (3000 - 3600) x m = 3000 - 600m. At m=5 it is 0,
         * giving ZERO and a displayed "0.00". At m=6 it is -600, giving NEGATIVE and a displayed
         * "-200.00".
         */
        val points = (0..months).map { month ->
            val factor = BigDecimal(month)
            val cashNumerator = openingNumerator.add(monthlyRevenue.subtract(monthlyCost).multiply(factor))
            // The numerator is cash times reportingMonths, which is positive, so its sign equals
            // the sign of the real cash without dividing.
            val condition = when (cashNumerator.signum()) {
                -1 -> CashCondition.NEGATIVE
                0 -> CashCondition.ZERO
                else -> CashCondition.POSITIVE
            }
            // Each money cell is divided and rounded on its own, so displayed cells need not sum
            // or difference exactly to one another.
            Point(month, money(monthlyRevenue.multiply(factor), monthFactor), money(monthlyCost.multiply(factor), monthFactor), money(cashNumerator, monthFactor), condition)
        }
        return Report(
            months,
            basis.currency,
            points,
            emptyList(),
            "cash(m) = ${basis.cash.toPlainString()} + ((${basis.revenueTotal.toPlainString()} x " +
                "${revenueMultiplier.toPlainString()} - ${basis.costTotal.toPlainString()} x " +
                "${costMultiplier.toPlainString()}) x m / ${basis.reportingMonths}). Cumulative revenue " +
                "and expenses use the same totals, factors and elapsed m. The runway calculation uses these same unrounded period totals.",
            limitations
        )
    }

    /**
     * HALF_UP to two places: 1000/3 gives "333.33", and a sub-cent value such as -0.004 gives
     * "0.00".
     */
    private fun money(amount: BigDecimal, divisor: BigDecimal): String =
        amount.divide(divisor, 2, RoundingMode.HALF_UP).toPlainString()

    internal fun requireBasis(basis: Basis) {
        require(
            basis.reportingMonths > 0 && basis.costTotal >= BigDecimal.ZERO &&
                basis.currency.matches(Regex("[A-Z]{3}")) && basis.currency !in setOf("UNK", "XXX")
        ) { "INVALID_PROJECTION_SOURCE_BASIS" }
        // Beyond the pattern check, the JDK must recognise the code; otherwise getInstance throws
        // IllegalArgumentException.
        Currency.getInstance(basis.currency)
    }

    enum class LiquidityCondition {
        UNAVAILABLE,
        UNFUNDED_SHORTFALL,
        NO_MODELED_CASH_BUFFER,
        POSITIVE_AT_SAMPLED_POINTS
    }

    data class LiquidityAssessment(
        val condition: LiquidityCondition,
        val endingCash: String?,
        val shortfallPointCount: Int?,
        val zeroCashPointCount: Int?,
        val description: String
    )

    /**
     * A complete projection has months + 1 points, which bounds both counts and their sum. A
     * shortfall outranks a zero point, so one negative point decides the result even when zero
     * points exist.
     */
    fun liquidityCondition(shortfallPoints: Int, zeroCashPoints: Int, months: Int): LiquidityCondition {
        require(
            months in 1..24 && shortfallPoints in 0..(months + 1) &&
                zeroCashPoints in 0..(months + 1) && shortfallPoints + zeroCashPoints <= months + 1
        ) { "INVALID_PROJECTION_LIQUIDITY_COUNTS" }
        return when {
            shortfallPoints > 0 -> LiquidityCondition.UNFUNDED_SHORTFALL
            zeroCashPoints > 0 -> LiquidityCondition.NO_MODELED_CASH_BUFFER
            else -> LiquidityCondition.POSITIVE_AT_SAMPLED_POINTS
        }
    }

    /** Recommended follow-up text for each liquidity condition. */
    fun nextStep(condition: LiquidityCondition): String = when (condition) {
        LiquidityCondition.UNFUNDED_SHORTFALL ->
            "Respond to the modeled cash shortfall before relying on the scenario: verify collection/payment timing and compare feasible operating or funded alternatives. No overdraft, financing or spending authority is assumed."
        LiquidityCondition.NO_MODELED_CASH_BUFFER ->
            "The scenario has no modeled cash buffer at one or more sampled points. Verify dated receipts, committed payments and feasible contingency options before relying on it; zero cash is not a confirmed buffer."
        LiquidityCondition.POSITIVE_AT_SAMPLED_POINTS ->
            "Check intra-month cash timing, unmodeled commitments and a longer horizon where relevant; positive sampled cash does not establish affordability or permission to spend."
        LiquidityCondition.UNAVAILABLE ->
            "Resolve the projection's missing inputs before relying on cash sufficiency; no liquidity conclusion is established."
    }

    /**
     * Re-validates a report rather than trusting it, so a hand-built or altered Report with
     * inconsistent parts is rejected instead of assessed.
     */
    fun assessLiquidity(report: Report): LiquidityAssessment {
        require(report.months in 1..24) { "PROJECTION_MONTHS_MUST_BE_BETWEEN_1_AND_24" }
        // The empty-points path accepts only the unavailable shape calculate produces; an empty
        // list paired with a currency is rejected.
        if (report.points.isEmpty()) {
            require(report.currency == null && report.missingInputs.isNotEmpty()) {
                "UNAVAILABLE_PROJECTION_REQUIRES_EXPLICIT_GAPS"
            }
            return LiquidityAssessment(
                LiquidityCondition.UNAVAILABLE,
                null,
                null,
                null,
                "Liquidity sensitivity is unavailable; no absence of shortfalls or cash sufficiency is established."
            )
        }
        // The months must be exactly 0..months in ascending order, with none missing or repeated.
        require(
            report.currency != null && report.missingInputs.isEmpty() &&
                report.points.map { it.month } == (0..report.months).toList()
        ) { "LIQUIDITY_ASSESSMENT_REQUIRES_A_COMPLETE_PROJECTION" }
        val source = report.currency
        require(source.matches(Regex("[A-Z]{3}")) && source !in setOf("UNK", "XXX")) {
            "INVALID_PROJECTION_SOURCE_CURRENCY"
        }
        Currency.getInstance(source)
        report.points.forEach { point ->
            val amount = point.cash.takeIf { it.length <= 128 }?.toBigDecimalOrNull()
            // A displayed zero is accepted with any condition, because rounding can turn a small
            // negative or positive value into "0.00". Any other value's sign must match its
            // condition, and a nonzero string marked ZERO fails.
            require(amount != null && (amount.signum() == 0 || point.cashCondition == if (amount.signum() < 0) CashCondition.NEGATIVE else CashCondition.POSITIVE)) {
                "INVALID_PROJECTION_CASH_CONDITION"
            }
        }
        val shortfalls = report.points.filter { it.cashCondition == CashCondition.NEGATIVE }
        val zeroes = report.points.filter { it.cashCondition == CashCondition.ZERO }
        val condition = liquidityCondition(shortfalls.size, zeroes.size, report.months)
        val summary = when (condition) {
            // Points are in month order, so first() is the earliest negative month.
            LiquidityCondition.UNFUNDED_SHORTFALL ->
                "Negative unrounded modeled cash is first observed at elapsed model month ${shortfalls.first().month}. " +
                    "This is an unfunded shortfall, not an assumed overdraft; a displayed zero can conceal a sub-cent shortfall."
            LiquidityCondition.NO_MODELED_CASH_BUFFER ->
                "Unrounded modeled cash is zero at elapsed model month ${zeroes.first().month}; no negative cash is sampled, " +
                    "but no cash buffer remains at that point."
            LiquidityCondition.POSITIVE_AT_SAMPLED_POINTS ->
                "Unrounded modeled cash is positive at every sampled point from elapsed model month 0 to ${report.months}. " +
                    "This does not rule out shortfalls between sampled points or beyond this horizon."
            // liquidityCondition never returns UNAVAILABLE, so this branch cannot be reached from
            // a complete report.
            LiquidityCondition.UNAVAILABLE -> error("A complete projection must have a liquidity condition")
        }
        // endingCash is the rounded string of the final month's point, taken as-is from the
        // report.
        return LiquidityAssessment(
            condition,
            report.points.last().cash,
            shortfalls.size,
            zeroes.size,
            "$condition: $summary Closing cash at model month ${report.months} is ${report.currency} ${report.points.last().cash} (rounded). " +
                "This is a simulated constant-rate sensitivity, not a validated forecast."
        )
    }
}
