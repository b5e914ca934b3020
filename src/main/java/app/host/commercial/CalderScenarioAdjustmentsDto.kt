/*
 * Holds the scenario adjustment inputs as one immutable, serializable value, with a default for
 * every field.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take these default values.
 */
@Serializable
data class CalderScenarioAdjustmentsDto(
    val revenueGrowthRatePct: Double = 6.5,
    val grossMarginDeltaPct: Double = 0.0,
    val opexDeltaPct: Double = 0.0,
    val additionalHiringMonthlyCost: Double = 0.0,
    val oneOffInvestmentAmount: Double = 0.0,
    val oneOffInvestmentMonthIndex: Int = 1,
    val customerGrowthRatePct: Double = 6.5,
    val cashCollectionLagDays: Int = 0,
)
