package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ArtifactQualityScore(
    val scoreId: String,
    val tenantId: String,
    val renderedArtifactId: String,
    val policyId: String,
    val policyVersion: Int,
    /** 0-100 after defect penalties. */
    val aggregate: Int,
    val dimensionScores: List<ReviewDimensionScore> = emptyList(),
    val createdAtEpochMillis: Instant,
    val traceId: String,
)
