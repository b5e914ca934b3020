package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ArtifactFeedback(
    val feedbackId: String,
    val tenantId: String,
    val renderedArtifactId: String,
    val source: ArtifactFeedbackSource,
    val summary: String,
    val defectRefs: List<String> = emptyList(),
    val repairIteration: Int = 0,
    val createdAtEpochMillis: Instant,
    val traceId: String,
)
