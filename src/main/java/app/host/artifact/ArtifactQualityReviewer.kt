package app.host.artifact

import app.shared.domain.ArtifactSpecification
import app.shared.domain.RasterisedPage
import app.shared.domain.RenderedArtifact
import app.shared.domain.ReviewDimensionScore
import app.shared.domain.StructuralDefect

/**
 * Independent reviewer contract: scores the review dimensions of a rendered
 * artifact, as a language model or a human committee member would.
 *
 * [ArtifactStudioService.runPipeline] only calls it under a reviewer identity that
 * differs from the artifact's creator.
 */
fun interface ArtifactQualityReviewer {
    /**
     * Score the review dimensions for [rendered]. [pages] is supplied as
     * independent rasterised evidence (the same pages [StructuralValidator] read);
     * [spec] supplies the expected artifact class/audience/purpose to judge against.
     */
    fun review(
        rendered: RenderedArtifact,
        pages: List<RasterisedPage>,
        spec: ArtifactSpecification,
        structuralDefects: List<StructuralDefect>,
    ): List<ReviewDimensionScore>
}
