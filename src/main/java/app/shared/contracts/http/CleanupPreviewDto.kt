/*
 * Serializable cleanup preview: candidate list plus total reclaimable bytes.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CleanupPreviewDto(
    val candidates: List<CleanupCandidateDto>,
    val totalReclaimableBytes: Long,
)
