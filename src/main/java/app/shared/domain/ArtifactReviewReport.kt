package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Independent review of a rendered artifact; the reviewer is never its creator. */
@Serializable
data class ArtifactReviewReport(
    val reviewId: String,
    val renderedArtifactId: String,
    val tenantId: String,
    val reviewerId: String,
    val creatorId: String,
    val dimensionScores: List<ReviewDimensionScore>,
    val structuralDefects: List<StructuralDefect> = emptyList(),
    val createdAtEpochMillis: Instant,
    val traceId: String,
)
