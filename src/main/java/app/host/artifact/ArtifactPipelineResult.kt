package app.host.artifact

import app.shared.domain.ArtifactQualityScore
import app.shared.domain.ArtifactReleaseRecord
import app.shared.domain.ArtifactReviewReport
import app.shared.domain.ArtifactSpecification
import app.shared.domain.ContentDefect
import app.shared.domain.NumericalDefect
import app.shared.domain.RasterisedPage
import app.shared.domain.RenderedArtifact
import app.shared.domain.StructuralDefect

/** Outcome of one full run of the generic release pipeline. */
data class ArtifactPipelineResult(
    val specification: ArtifactSpecification,
    val rendered: RenderedArtifact,
    val pages: List<RasterisedPage>,
    val structuralDefects: List<StructuralDefect>,
    val review: ArtifactReviewReport,
    val contentDefects: List<ContentDefect>,
    val numericalDefects: List<NumericalDefect>,
    val score: ArtifactQualityScore,
    val release: ArtifactReleaseRecord,
)
