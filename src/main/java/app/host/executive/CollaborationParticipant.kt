/*
 * Immutable value that groups an executive id with an optional work item, an output digest string,
 * an optional validation receipt and an optional supplemental digest.
 */
package app.host.executive

import app.shared.contracts.http.ExecutiveRecommendationValidationDto

data class CollaborationParticipant(
    val executiveId: String,
    val workItemId: String?,
    val sourceOutputSha256: String,
    val receipt: ExecutiveRecommendationValidationDto?,
    val supplementalContextSha256: String? = null,
)
