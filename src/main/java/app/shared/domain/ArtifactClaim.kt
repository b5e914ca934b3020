package app.shared.domain

import kotlinx.serialization.Serializable

/** A factual claim in an artifact; a material claim without citations blocks release. */
@Serializable
data class ArtifactClaim(
    val claimId: String,
    val text: String,
    val material: Boolean,
    val citations: List<String> = emptyList(),
)
