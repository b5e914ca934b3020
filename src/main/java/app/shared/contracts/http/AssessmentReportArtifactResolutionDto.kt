package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Which stored artifacts hold a report's HTML and PDF; [stage] is PREVIEW or RELEASED. */
@Serializable
data class AssessmentReportArtifactResolutionDto(
    val assessmentId: String,
    val reportId: String,
    val attemptId: String,
    val stage: String,
    val htmlArtifactId: String,
    val htmlArtifactKind: String,
    val pdfArtifactId: String,
    val pdfArtifactKind: String,
)
