package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Service taking a store, transaction engine and pulse engine; path settings default to a fresh
 * CalderPortalPaths when the caller passes none.
 */
class CalderPortalService(
    private val store: StoreApi,
    private val transactionEngine: TransactionEngine,
    private val pulseEngine: PulseEngine,
    private val paths: CalderPortalPaths = CalderPortalPaths(),
) {

    /**
     * Serializable metrics snapshot; the runway fields and breakEvenPeriod are nullable, so absent
     * values serialize as null instead of a number.
     */
    @Serializable
    data class CalderKeyMetricsDto(
        val currency: String,
        val asOfPeriod: String,
        val cashOnHand: Double,
        val totalMonthlyRevenue: Double,
        val arrRunRate: Double,
        val monthlyDirectCosts: Double,
        val grossProfitMonthly: Double,
        val grossMarginPct: Double,
        val totalMonthlyOpex: Double,
        val netMonthlyBurn: Double,
        val netMonthlySurplus: Double,
        val runwayMonthsLinear: Double?,
        val runwayMonthsCompounded: Int?,
        val breakEvenPeriod: String?,
        val targetRunwayMonths: Int,
        val runwayGapMonths: Double,
        val payrollToRevenuePct: Double,
        val opexToRevenuePct: Double,
        val healthStatus: String,
    )

}
