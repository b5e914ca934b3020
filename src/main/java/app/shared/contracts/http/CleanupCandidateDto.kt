package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A referenced candidate is shown but never deleted. */
@Serializable
data class CleanupCandidateDto(
    val id: String,
    val category: StorageCategory,
    val label: String,
    val reclaimableBytes: Long,
    val reason: String,
    val referenced: Boolean = false,
)
