package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Monthly P&L and cash rollup for a single ledger period.
 */
@Serializable
public data class CalderMonthlyLedgerPeriodDto(
    val period: String,
    val currency: String,
    val actualRecurringRevenue: Double,
    val actualServicesRevenue: Double,
    val actualTotalRevenue: Double,
    val costOfGoodsSold: Double,
    val grossProfit: Double,
    val grossMarginPct: Double,
    val payrollOpex: Double,
    val cloudAndSoftwareOpex: Double,
    val salesAndMarketingOpex: Double,
    val generalAndAdminOpex: Double,
    val totalOperatingExpenses: Double,
    val netOperatingResult: Double,
    val cashInflows: Double,
    val cashOutflows: Double,
    val netCashMovement: Double,
    val openingCash: Double? = null,
    val closingCash: Double? = null,
    val revenueMoMGrowthPct: Double? = null,
    val sourceProvenance: String,
)
