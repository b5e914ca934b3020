/*
 * Serializable summary of budget, spend and verified attributed new MRR, with amounts in minor
 * currency units.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, input may omit currency, which then falls back to NZD, and acquisition cost and
 * payback, which become null.
 */
@Serializable
data class AriaRoiSummary(
    val totalAllocatedBudgetMinor: Long,
    val totalRecordedSpendMinor: Long,
    val verifiedAttributedNewMrrMinor: Long,
    val verifiedAttributedCustomers: Int,
    val currency: String = "NZD",
    val customerAcquisitionCostMinor: Long? = null,
    val paybackMonths: Double? = null,
    val roiStatusSummary: String,
)
