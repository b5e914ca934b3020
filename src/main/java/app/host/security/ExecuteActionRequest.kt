/*
 * Serializable request naming a classification, autonomy level and action run; the approval id is
 * optional and defaults to null when omitted.
 */
package app.host.security

import app.shared.domain.AutoLevel
import kotlinx.serialization.Serializable

@Serializable
data class ExecuteActionRequest(
    val classificationId: String,
    val executiveAutonomy: AutoLevel,
    val approvalId: String? = null,
    val actionRunId: String,
)
