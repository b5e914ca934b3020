/*
 * Serializable record of authorship and review status, with reviewer attestations.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input that omits the note or reviewers and fills in their empty defaults.
 */
@Serializable
data class BenchmarkAuthorshipDto(
    val authoredBy: String,
    val authorModelNote: String = "",
    val reviewStatus: String,
    val reviewers: List<ReviewerAttestationDto> = emptyList()
)
