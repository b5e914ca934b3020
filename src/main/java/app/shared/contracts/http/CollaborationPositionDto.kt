package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** One executive's position as relied on: only a delivered receipt contributes an action or confidence. */
@Serializable
data class CollaborationPositionDto(
    val executiveId: String,
    val workItemId: String?,
    val sourceOutputSha256: String,
    val validationOutcome: RecommendationValidationOutcome?,
    val delivered: Boolean,
    val stance: CollaborationStance,
    val actionKind: RecommendationActionKind? = null,
    val owner: String? = null,
    val authorityDomain: String? = null,
    val confidence: Int? = null,
    val supportingClaimCount: Int = 0,
    val riskClaimCount: Int = 0,
    val independentContribution: Boolean,
)
