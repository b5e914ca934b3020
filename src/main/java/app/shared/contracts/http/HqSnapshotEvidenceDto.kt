package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One evidence item of the founder snapshot; sections refer to it by evidenceId. */
@Serializable
data class HqSnapshotEvidenceDto(
    val evidenceId: String,
    val source: String,
    val reference: String,
    val observedAt: Instant?,
)
