package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class ArtifactImage(
    val imageId: String,
    val path: String,
    val caption: String,
)
