/*
 * Compares an operator-declared proposal, made of a monthly cost and an upfront cost, against
 * modeled recurring cost capacity. calculate validates the proposal and subtracts the upfront cost
 * from the basis cash. It then passes the adjusted projection to
 * FinancialRecurringCostCapacity.calculate and subtracts the monthly cost from the capacity it
 * returns. status and describe take the remainder string that calculate produces, classify it by
 * its sign and turn that into operator text.
 */
package app.host.executive

import app.shared.contracts.http.ExecutiveFinancialCommitmentComparison
import app.shared.contracts.http.ExecutiveFinancialRecurringCommitmentDto

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency

object FinancialCommitmentComparison {
    const val METHOD_ID: String = "RECURRING_COMMITMENT_CAPACITY_COMPARISON"
    /**
     * Accepts plain non-negative decimals such as "1234.5" or "0", and rejects "-5", "1e3", ".5"
     * and "1.234".
     */
    const val COST_LITERAL_PATTERN: String = "[0-9]{1,12}(?:\\.[0-9]{1,2})?"
    const val MONTHLY_COST_ID: String = "commitment-declared-monthly-cost"
    const val UPFRONT_COST_ID: String = "commitment-declared-upfront-cost"
    const val CASH_ID: String = "commitment-cash-after-upfront"
    const val CAPACITY_ID: String = "commitment-monthly-cost-capacity"
    const val REMAINDER_ID: String = "commitment-monthly-cost-remainder"
    /**
     * Holds only the three derived metric ids; the two declared-cost ids are not included.
     */
    val metricIds: List<String> = listOf(CASH_ID, CAPACITY_ID, REMAINDER_ID)
    const val FORECAST_EXCLUSION: String = "The operating forecast excludes the proposal."

    /**
     * Each failed check throws IllegalArgumentException carrying the message code shown.
     */
    fun requireValid(proposal: ExecutiveFinancialRecurringCommitmentDto) {
        require(proposal.schemaVersion == 1) { "UNSUPPORTED_RECURRING_COMMITMENT_VERSION" }
        require(listOf(proposal.monthlyCost, proposal.upfrontCost).all { Regex(COST_LITERAL_PATTERN).matches(it) }) {
            "COMMITMENT_COSTS_REQUIRE_EXPLICIT_NONNEGATIVE_DECIMALS_WITH_12_INTEGER_AND_2_FRACTIONAL_DIGITS"
        }
        require(proposal.currency.matches(Regex("[A-Z]{3}")) && proposal.currency !in setOf("UNK", "XXX")) {
            "COMMITMENT_REQUIRES_AN_EXPLICIT_CURRENCY"
        }
        // Currency.getInstance throws for a three-letter code outside ISO 4217, so "ABC" passes
        // the regex above but fails here.
        Currency.getInstance(proposal.currency)
    }

    fun calculate(
        basis: FinancialCashFlowProjection.Basis?,
        criterion: BigDecimal,
        costMultiplier: BigDecimal,
        revenueMultiplier: BigDecimal,
        missingInputs: List<String>,
        proposal: ExecutiveFinancialRecurringCommitmentDto
    ): Report {
        requireValid(proposal)
        // A null basis is allowed; cash and capacity then stay null, and the capacity calculation
        // reports why.
        require(basis == null || basis.currency == proposal.currency) {
            "COMMITMENT_CURRENCY_MUST_MATCH_FINANCIAL_SOURCE"
        }
        val upfront = BigDecimal(proposal.upfrontCost)
        val cashAfter = basis?.cash?.subtract(upfront)
        // requireNotNull is reached only when basis is non-null, and it throws if that basis has
        // no cash.
        val projectionAfterUpfront = basis?.copy(cash = requireNotNull(cashAfter))
        val constantRateCapacity = FinancialRecurringCostCapacity.calculate(
            projectionAfterUpfront,
            criterion,
            costMultiplier,
            revenueMultiplier,
            missingInputs
        )
        val capacity = constantRateCapacity.amount
        // setScale(2) without a rounding mode throws if the difference needs more than two
        // decimals. Example: capacity "1500.00" minus monthly cost "1200.5" gives "299.50"; a
        // monthly cost of "1800" gives "-300.00".
        val remainder = capacity?.let {
            BigDecimal(it).subtract(BigDecimal(proposal.monthlyCost)).setScale(2).toPlainString()
        }
        // Cash is rounded HALF_UP to cents, so 10.005 becomes "10.01".
        val cashAmount = cashAfter?.setScale(2, RoundingMode.HALF_UP)?.toPlainString()
        val reasons = buildList {
            // Reasons from the capacity calculation come first; distinct() then removes any
            // duplicates.
            addAll(constantRateCapacity.unavailableReasons)
            // Zero or negative remaining cash adds a gap, but the amounts are still returned.
            if (cashAfter != null && cashAfter <= BigDecimal.ZERO) {
                add("The upfront cost exhausts or exceeds modeled cash; no funded commitment is established.")
            }
            if (remainder != null && remainder.length > 128) {
                add("COMMITMENT_REMAINDER_RESULT_OUT_OF_BOUNDS")
            }
            if (cashAmount != null && cashAmount.length > 128) {
                add("COMMITMENT_CASH_RESULT_OUT_OF_BOUNDS")
            }
        }.distinct()
        // Values longer than 128 characters are both reported as gaps above and replaced with null
        // here, so callers never receive them.
        return Report(
            cashAfterUpfront = cashAmount?.takeIf { it.length <= 128 },
            monthlyCapacity = capacity,
            monthlyRemainder = remainder?.takeIf { it.length <= 128 },
            gaps = reasons,
            explanation = "Operator-declared proposal: monthly cost=${proposal.monthlyCost}, " +
                "upfront cost=${proposal.upfrontCost}, currency=${proposal.currency}; these are " +
                "assumptions, not verified quotes. Subtract the upfront cost from original cash " +
                "before calculating criterion-bound recurring capacity. Subtract the declared " +
                "monthly cost from that conservative capacity to obtain the remaining monthly " +
                "margin. Amounts use original period totals and both operating multipliers; " +
                "displayed monthly averages are not reused. ${constantRateCapacity.explanation} " +
                FORECAST_EXCLUSION
        )
    }

    /**
     * A null remainder means unavailable; a non-null value must be bounded and in plain decimal
     * form, or an IllegalArgumentException follows. For example, "0.00" has signum 0 and maps to
     * NO_CONFIRMED_BUFFER.
     */
    fun status(remainder: String?): ExecutiveFinancialCommitmentComparison {
        remainder ?: return ExecutiveFinancialCommitmentComparison.UNAVAILABLE
        require(remainder.length <= 128 && remainder.matches(Regex("-?[0-9]+(?:\\.[0-9]{1,2})?"))) {
            "BOUNDED_COMMITMENT_REMAINDER_REQUIRED"
        }
        return when (BigDecimal(remainder).signum()) {
            -1 -> ExecutiveFinancialCommitmentComparison.EXCEEDS_CONSTANT_RATE_CAPACITY
            0 -> ExecutiveFinancialCommitmentComparison.NO_CONFIRMED_BUFFER
            else -> ExecutiveFinancialCommitmentComparison.WITHIN_CONSTANT_RATE_CAPACITY
        }
    }

    /**
     * status has already validated the remainder, so requireNotNull holds in the exceeds branch.
     * For example, "-12.50" is shown as a shortfall of "12.50".
     */
    fun describe(remainder: String?): String = when (status(remainder)) {
        ExecutiveFinancialCommitmentComparison.UNAVAILABLE ->
            "Commitment capacity is unknown; resolve the reported source, cash or calculation gaps."
        ExecutiveFinancialCommitmentComparison.EXCEEDS_CONSTANT_RATE_CAPACITY ->
            "The proposal exceeds conservative modeled capacity by ${BigDecimal(requireNotNull(remainder)).abs().toPlainString()} per month in the source currency after the upfront cost."
        ExecutiveFinancialCommitmentComparison.NO_CONFIRMED_BUFFER ->
            "The rounded proposal comparison leaves no confirmed monthly buffer at the operator criterion."
        ExecutiveFinancialCommitmentComparison.WITHIN_CONSTANT_RATE_CAPACITY ->
            "The proposal leaves at least $remainder per month in the source currency within constant-rate modeled capacity."
    } + " Verify fully loaded costs, start date, commitment duration, cash timing and complete accounts; this is not hiring approval or established affordability. " +
        FORECAST_EXCLUSION

    /**
     * Amounts are plain decimal strings with at most 128 characters; each is null when it could
     * not be derived.
     */
    data class Report(
        val cashAfterUpfront: String?,
        val monthlyCapacity: String?,
        val monthlyRemainder: String?,
        val gaps: List<String>,
        val explanation: String
    )
}
