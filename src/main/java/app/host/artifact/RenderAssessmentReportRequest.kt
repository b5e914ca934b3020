/*
 * Serializable payload of three string identifiers: tenant, assessment and review.
 */
package app.host.artifact

import kotlinx.serialization.Serializable

@Serializable
data class RenderAssessmentReportRequest(
    val tenantId: String,
    val assessmentId: String,
    val reviewId: String,
)
