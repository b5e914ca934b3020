package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** One specialist's position handed to the lead executive as untrusted context. */
@Serializable
data class RecommendationContributionDto(
    val executiveId: String,
    val outputSha256: String,
    val summary: String,
    val disagreement: String? = null,
    val sourceObjectiveId: String,
    val validationOutcome: RecommendationValidationOutcome? = null,
)
