package app.host.artifact

import app.shared.domain.ArtifactContentModel
import app.shared.domain.ArtifactSpecification
import app.shared.domain.TenantContext

/** Turns renderer-neutral content into a document; [rendererId] and [rendererVersion] pin each rendering. */
interface ArtifactRenderer {
    val rendererId: String
    val rendererVersion: String

    /**
     * Callers should record both properties with each output, because they identify which renderer
     * and version produced it.
     */
    fun render(ctx: TenantContext, spec: ArtifactSpecification, content: ArtifactContentModel): RenderOutput
}
