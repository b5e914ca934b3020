/*
 * One validation finding: a code, a message, the resulting outcome and optionally the id of the
 * item it targets.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RecommendationValidationIssueDto(
    val code: String,
    val outcome: RecommendationValidationOutcome,
    val message: String,
    val targetId: String? = null,
)
