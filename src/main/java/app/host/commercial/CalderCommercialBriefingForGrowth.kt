package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Commercial and financial parameters handed to the growth side.
 * Amounts suffixed with Minor or Cents are in minor currency units.
 */
@Serializable
data class CalderCommercialBriefingForGrowth(
    val productKey: String = "exec-calder",
    val displayName: String = "CALDER CFO Executive",
    val approvedPriceAmountMinor: Long = 29900L,
    val approvedPriceCurrency: String = "NZD",
    val approvedPriceInterval: String = "MONTH",
    val nzGstRatePercent: Int = 15,
    val nzGstAmountMinor: Long = 4485L,
    val nzTotalInclGstAmountMinor: Long = 34385L,
    val billingProvider: String = "REVOLUT",
    val billingEnvironment: String = "LIVE",
    val checkoutAvailable: Boolean = true,
    val tenantFinancialHealthStatus: String,
    val tenantLatestCashBalanceCents: Long? = null,
    val tenantMonthlyNetCashFlowCents: Long? = null,
    val paidMediaSpendCeilingMinor: Long = 0L,
    val mandatoryFinancialGuardrails: List<String>
)
