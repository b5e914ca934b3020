/*
 * Computes how much monthly recurring cost a cash-flow basis can carry over a horizon of T months.
 * It returns either an amount floored to cents or the reasons no amount was produced. calculate
 * first checks its parameters with requireParameters, then settles how the basis and the missing
 * inputs fit together, then screens the cash and revenue. Only after that does it apply
 * (C*n-(E-R)*T)/(n*T).
 */
package app.host.executive

import java.math.BigDecimal
import java.math.RoundingMode

object FinancialRecurringCostCapacity {
    /**
     * In reports built by calculate, amount is null exactly when unavailableReasons is non-empty.
     */
    data class Report(
        val amount: String?,
        val unavailableReasons: List<String>,
        val explanation: String
    )

    fun calculate(
        basis: FinancialCashFlowProjection.Basis?,
        criterion: BigDecimal,
        costMultiplier: BigDecimal,
        revenueMultiplier: BigDecimal,
        missingInputs: List<String>
    ): Report {
        requireParameters(criterion, costMultiplier, revenueMultiplier)
        if (basis == null) {
            // A null basis must come with at least one named gap; duplicate gaps are collapsed in
            // the report.
            require(missingInputs.isNotEmpty()) {
                "UNAVAILABLE_RECURRING_CAPACITY_REQUIRES_EXPLICIT_GAPS"
            }
            return Report(
                amount = null,
                unavailableReasons = missingInputs.distinct(),
                explanation = "No recurring-cost capacity was calculated."
            )
        }
        /**
         * A present basis together with reported gaps is treated as contradictory and throws
         * rather than yielding a partial result.
         */
        require(missingInputs.isEmpty()) {
            "RECURRING_CAPACITY_BASIS_CONFLICTS_WITH_MISSING_INPUTS"
        }
        FinancialCashFlowProjection.requireBasis(basis)

        val months = BigDecimal(basis.reportingMonths)
        val scaledMonthlyCosts = basis.costTotal.multiply(costMultiplier)
        val scaledMonthlyRevenue = basis.revenueTotal.multiply(revenueMultiplier)
        val inputGaps = buildList {
            // Both checks run before returning, so every applicable reason is reported together.
            if (basis.cash <= BigDecimal.ZERO) {
                add("A positive cash balance is required for this funded recurring-cost comparison.")
            }
            // The check uses the scaled revenue, so a revenue multiplier of zero lets negative
            // revenue through as zero.
            if (scaledMonthlyRevenue < BigDecimal.ZERO) {
                add(
                    "Negative modeled revenue requires separate review; " +
                        "nonnegative revenue is required for this comparison."
                )
            }
        }
        if (inputGaps.isNotEmpty()) {
            return Report(
                amount = null,
                unavailableReasons = inputGaps,
                explanation = "No recurring-cost capacity was calculated."
            )
        }

        /**
         * Example: C=1000, n=3, E=600, R=300, multipliers 1, T=6 gives pool 3000, accumulated
         * deficit 1800, available 1200, denominator 18, amount 66.66.
         */
        val cashPool = basis.cash.multiply(months)
        val monthlyDeficit = scaledMonthlyCosts.subtract(scaledMonthlyRevenue)
        val deficitAccumulatedByHorizon = monthlyDeficit.multiply(criterion)
        val cashAvailableAtHorizon = cashPool.subtract(deficitAccumulatedByHorizon)
        val capacityDenominator = months.multiply(criterion)
        /**
         * FLOOR rounds toward negative infinity, so a negative result such as -1.005 becomes
         * -1.01.
         */
        val amount = cashAvailableAtHorizon
            .divide(capacityDenominator, 2, RoundingMode.FLOOR)
            .toPlainString()
        /**
         * The length counts the sign and the decimal point as well as the digits.
         */
        val outOfBounds = amount.length > 128
        val reportedAmount = amount.takeUnless { outOfBounds }
        val explanation = "For T=${criterion.toPlainString()}, " +
            "n=${basis.reportingMonths}, C=${basis.cash.toPlainString()}, " +
            "R=${basis.revenueTotal.toPlainString()} x ${revenueMultiplier.toPlainString()}, " +
            "E=${basis.costTotal.toPlainString()} x ${costMultiplier.toPlainString()}: " +
            "monthly recurring cost capacity=(C*n-(E-R)*T)/(n*T), rounded DOWN to cents. " +
            "This finite-criterion comparison allows positive, zero or negative operating burn; it does not establish infinite runway, complete accounts or permission to spend. " +
            "Cash timing is unverified; the model assumes immediate constant-rate cash translation."
        val reportGaps = buildList {
            if (outOfBounds) {
                add(
                    "RECURRING_COST_HEADROOM_RESULT_OUT_OF_BOUNDS: " +
                        "the signed amount exceeds the bounded financial numeric contract."
                )
            }
        }
        return Report(reportedAmount, reportGaps, explanation)
    }

    fun requireParameters(
        criterion: BigDecimal,
        costMultiplier: BigDecimal,
        revenueMultiplier: BigDecimal
    ) {
        // The criterion needs scale 0 to 2 and at most 12 integer digits, since precision minus
        // scale counts the digits before the point.
        require(
            criterion > BigDecimal.ZERO &&
                criterion.scale() >= 0 &&
                criterion.scale() < 3 &&
                criterion.precision() - criterion.scale() <= 12
        ) {
            "RUNWAY_OPTIONS_REQUIRE_A_BOUNDED_POSITIVE_CRITERION"
        }
        require(
            listOf(costMultiplier, revenueMultiplier).all {
                // Each multiplier must lie within 0 to 10 inclusive and have at most six decimal
                // places.
                it >= BigDecimal.ZERO && it <= BigDecimal.TEN && it.scale() >= 0 && it.scale() < 7
            }
        ) {
            "RUNWAY_OPTIONS_REQUIRE_BOUNDED_NONNEGATIVE_MULTIPLIERS"
        }
    }
}
