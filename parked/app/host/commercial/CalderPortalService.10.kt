package app.host.commercial

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only nested DTOs live here; the class itself holds no state, so each DTO is referenced as
 * CalderPortalService.CalderFinancialContextDto and so on.
 */
class CalderPortalService {
    /**
     * Every field has a default, so a partial JSON body still decodes; updatedAt takes
     * Instant.now() at construction time, not at serialization.
     */
    @Serializable
    data class CalderFinancialContextDto(
        val companyName: String = "",
        val currency: String = "NZD",
        val asOfPeriod: String = "2026-10",
        val cashOnHand: Double = 480_000.0,
        val monthlyRecurringRevenue: Double = 72_000.0,
        val monthlyServicesRevenue: Double = 13_000.0,
        val monthlyDirectCosts: Double = 17_000.0,
        val monthlyPayrollOpex: Double = 64_000.0,
        val monthlyCloudAndSoftwareOpex: Double = 12_500.0,
        val monthlySalesAndMarketingOpex: Double = 14_000.0,
        val monthlyGeneralAndAdminOpex: Double = 7_500.0,
        val monthlyRevenueGrowthRatePct: Double = 6.5,
        val monthlyOpexGrowthRatePct: Double = 1.5,
        val targetRunwayMonths: Int = 18,
        val plannedHiringMonthlyCost: Double = 12_000.0,
        val notes: String = "",
        val updatedAt: String = Instant.now().toString(),
    )

    /**
     * No defaults here, so every field must be present when decoding a month.
     */
    @Serializable
    data class CalderCashFlowMonthDto(
        val monthIndex: Int,
        val period: String,
        val projectedRevenue: Double,
        val projectedDirectCosts: Double,
        val projectedOpex: Double,
        val netCashFlow: Double,
        val endingCash: Double,
        val status: String,
    )
}
