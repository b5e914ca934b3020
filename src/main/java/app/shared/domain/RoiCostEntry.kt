/*
 * Records one tenant-scoped cost in a category, with amount and currency, an optional evidence
 * reference and a trace id.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class RoiCostEntry(
    val entryId: String,
    val tenantId: String,
    val category: RoiCostCategory,
    val amount: Double,
    val currency: String,
    val description: String,
    val evidenceRef: String?,
    val recordedAt: Instant,
    val traceId: String,
)
