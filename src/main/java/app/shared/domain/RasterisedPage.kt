package app.shared.domain

import kotlinx.serialization.Serializable

/** One page of a rendered artifact as independently rasterised evidence. */
@Serializable
data class RasterisedPage(
    val pageNumber: Int,
    val widthPx: Int,
    val heightPx: Int,
    val imageHash: String,
    val extractedText: String,
    val hasImages: Boolean = false,
)
