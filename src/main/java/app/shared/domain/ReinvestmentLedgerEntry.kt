/*
 * Stores costs, margin and runway impact as strings next to the justification; decidedAt is
 * required even while decision is PROPOSED, and approvedBy defaults to null.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A proposed infrastructure change and its one-way human decision. */
@Serializable
data class ReinvestmentLedgerEntry(
    val entryId: String,
    val tenantId: String,
    val currentProvider: String,
    val currentCost: String,
    val proposedChange: String,
    val proposedCost: String,
    val margin: String?,
    val runwayImpact: String?,
    val justification: String,
    val decision: ReinvestmentDecision,
    val approvedBy: String? = null,
    val decidedAt: Instant,
    val traceId: String,
) {
    /**
     * Read-only alias of decidedAt; computed, so it is not serialized.
     */
    val recordedAt: Instant get() = decidedAt
}
