/*
 * Serializable result holding a report identifier, an integer version and a status string.
 */
package app.host.artifact

import kotlinx.serialization.Serializable

@Serializable
data class RenderAssessmentReportResponse(
    val reportId: String,
    val reportVersion: Int,
    val status: String,
)
