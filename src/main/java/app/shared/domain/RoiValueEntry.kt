package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A value claim held at its evidence grade; it never becomes an ROI figure on its own. */
@Serializable
data class RoiValueEntry(
    val entryId: String,
    val tenantId: String,
    val category: RoiValueCategory,
    val amount: Double,
    val currency: String,
    val description: String,
    val classification: ValueClassification,
    val evidenceRef: String?,
    val attributionEvidenceRef: String?,
    val recordedAt: Instant,
    val traceId: String,
)
