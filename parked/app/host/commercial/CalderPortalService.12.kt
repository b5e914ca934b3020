package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Holds the financial repositories, portal settings and a Supabase client; the two DTOs below are
 * nested here.
 */
class CalderPortalService(
    private val modelRepository: FinancialModelRepository,
    private val scheduleRepository: FinancialScheduleRepository,
    private val settings: CalderPortalSettings,
    private val svcSupabase: SupabaseClient,
) {
    /**
     * Input snapshot for the portal; every field has a default, so a payload missing any key still
     * deserializes, with numbers reading as zero and strings as empty.
     */
    @Serializable
    data class CalderFinancialContextDto(
        val companyName: String = "",
        val currency: String = "",
        val asOfPeriod: String = "",
        val cashOnHand: Double = 0.0,
        val monthlyRecurringRevenue: Double = 0.0,
        val monthlyServicesRevenue: Double = 0.0,
        val monthlyDirectCosts: Double = 0.0,
        val monthlyPayrollOpex: Double = 0.0,
        val monthlyCloudAndSoftwareOpex: Double = 0.0,
        val monthlySalesAndMarketingOpex: Double = 0.0,
        val monthlyGeneralAndAdminOpex: Double = 0.0,
        val monthlyRevenueGrowthRatePct: Double = 0.0,
        val monthlyOpexGrowthRatePct: Double = 0.0,
        val targetRunwayMonths: Int = 0,
        val plannedHiringMonthlyCost: Double = 0.0,
        val notes: String = "",
        val updatedAt: String = "",
    )

    /**
     * Output shape for derived metrics; every field except the three runway/break-even ones is
     * required, so a payload missing any other field fails to deserialize.
     */
    @Serializable
    data class CalderKeyMetricsDto(
        val currency: String,
        val asOfPeriod: String,
        val cashOnHand: Double,
        // Revenue run-rate
        val totalMonthlyRevenue: Double,
        val arrRunRate: Double,
        // Costs
        val monthlyDirectCosts: Double,
        val grossProfitMonthly: Double,
        val grossMarginPct: Double,
        val totalMonthlyOpex: Double,
        val netMonthlyBurn: Double,
        val netMonthlySurplus: Double,
        // Runway
        val runwayMonthsLinear: Double?,
        val runwayMonthsCompounded: Int?,
        val breakEvenPeriod: String?,
        val targetRunwayMonths: Int,
        val runwayGapMonths: Double,
        // Ratios
        val payrollToRevenuePct: Double,
        val opexToRevenuePct: Double,
        // Overall health
        val healthStatus: String,
    )
}
