package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A detected conflict on a record; the hashes are those of the local and the conflicting content. */
@Serializable
data class MentalThinkingConflictDto(
    val id: String,
    val recordId: String,
    val conflictType: String,
    val localContentHash: String?,
    val externalContentHash: String?,
    val detectedAt: Instant,
    val resolvedAt: Instant? = null,
    val resolution: String? = null,
    val resolvedBy: String? = null,
    val state: String,
)
