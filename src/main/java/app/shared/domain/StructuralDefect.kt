package app.shared.domain

import kotlinx.serialization.Serializable

/** A layout or document defect found on the rendered pages. */
@Serializable
data class StructuralDefect(
    val defectId: String,
    val kind: StructuralDefectKind,
    val pageNumber: Int?,
    val element: String?,
    val description: String,
)
