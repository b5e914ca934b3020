package app.shared.domain

import kotlinx.serialization.Serializable

/** Renderer-neutral content of an artifact: text, claims, figures, tables and images. */
@Serializable
data class ArtifactContentModel(
    val sections: List<ArtifactSection>,
    val claims: List<ArtifactClaim> = emptyList(),
    val metrics: List<ArtifactMetric> = emptyList(),
    val tables: List<ArtifactTable> = emptyList(),
    val images: List<ArtifactImage> = emptyList(),
)
