/*
 * Holds one channel's budget, spend, attributed funnel counts and recurring revenue as an
 * immutable serializable record.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only cacMinor has a default, so decoded input may omit it and get null, but every other field
 * must be present.
 */
@Serializable
data class AriaChannelEconomicsItem(
    val channel: String,
    val allocatedBudgetMinor: Long,
    val recordedSpendMinor: Long,
    val attributedVisitors: Int,
    val attributedRegistrations: Int,
    val attributedPaidCustomers: Int,
    val attributedMrrMinor: Long,
    val cacMinor: Long? = null,
    val marginalValueSummary: String,
)
