package app.host.artifact

import app.shared.domain.RasterisedPage

/**
 * What a renderer produced: its own [pages], or a [documentRef] (file path) for an
 * [ArtifactRasterizer] to turn into pages.
 */
data class RenderOutput(
    val pageCount: Int,
    val contentHash: String,
    val pages: List<RasterisedPage>? = null,
    val documentRef: String? = null,
)
