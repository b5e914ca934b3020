package app.host.artifact

import app.shared.domain.RasterisedPage
import app.shared.domain.RenderedArtifact
import app.shared.domain.TenantContext

/** Rasterises the document a renderer wrote to [documentRef] into independent page evidence. */
interface ArtifactRasterizer {
    /**
     * Returns one entry per rendered page, taken from the document itself rather than from the
     * renderer's own account.
     */
    fun rasterize(ctx: TenantContext, rendered: RenderedArtifact, documentRef: String): List<RasterisedPage>
}
