package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Append-only note of what a market's outreach law requires, with its source and review horizon. */
@Serializable
data class ComplianceResearchRecord(
    val id: String,
    val market: String,
    val finding: String,
    val effectOnOutreach: String,
    val sourceUri: String,
    val sourceDate: String,
    val reviewHorizonDays: Int,
    val createdAt: Instant,
    val correlationId: String,
) {
    // Column-facing names used by the acquisition repository.
    val complianceId: String get() = id
    /**
     * These getters have no backing fields, so they are not serialized; only id, market and
     * createdAt are stored.
     */
    val jurisdiction: String get() = market
    val recordedAt: Instant get() = createdAt
}
