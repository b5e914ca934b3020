package app.host.commercial

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Holds only the nested serializable DTO. Its defaults are evaluated per instance, so a decoded
 * input without updatedAt gets the current time as an ISO-8601 string, not a fixed value. A blank
 * companyName stays empty rather than failing.
 */
class CalderPortalService {

    // A company's financial figures; fields missing from the input get these defaults.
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

}
