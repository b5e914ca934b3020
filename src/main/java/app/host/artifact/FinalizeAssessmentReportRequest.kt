/*
 * Serializable payload carrying the tenant, assessment and report identifiers together.
 */
package app.host.artifact

import kotlinx.serialization.Serializable

@Serializable
internal data class FinalizeAssessmentReportRequest(
    val tenantId: String,
    val assessmentId: String,
    val reportId: String,
)
