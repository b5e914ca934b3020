package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Completes a render attempt with the ids and integrity digests of the stored artifacts. */
@Serializable
data class CompleteAssessmentReportRenderRequest(
    val packageId: String,
    val rendererId: String,
    val rendererVersion: String,
    val renderProfileDigest: String,
    val htmlArtifactId: String,
    val htmlIntegrityDigest: String,
    val pdfArtifactId: String,
    val pdfIntegrityDigest: String,
    val pageCount: Int,
)
