/*
 * Holds one campaign spend record as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The amount is a whole-number Long, and currency becomes "NZD" whenever the constructor or
 * decoded input omits it.
 */
@Serializable
data class AriaSpendLedgerEntry(
    val entryId: String,
    val campaignId: String,
    val channel: String,
    val description: String,
    val amountMinor: Long,
    val currency: String = "NZD",
    val founderApprovedBy: String,
    val incurredAt: String,
)
