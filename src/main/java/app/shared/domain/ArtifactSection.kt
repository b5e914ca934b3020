package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class ArtifactSection(
    val sectionId: String,
    val title: String,
    val body: String,
    val importance: Int = 5,
)
