package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class ArtifactTable(
    val sectionId: String,
    val headers: List<String>,
    val rows: List<List<String>>,
    val note: String? = null,
)
