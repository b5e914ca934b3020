/*
 * Carries the outcome of executing a work item: a required status and id, with optional details
 * defaulting to null.
 */
package app.host.security

import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import kotlinx.serialization.Serializable

/**
 * The null defaults let kotlinx.serialization decode payloads that omit those optional fields.
 */
@Serializable
data class ExecuteWorkItemResponse(
    val status: String,
    val workItemId: String,
    val approvalId: String? = null,
    val workerRunId: String? = null,
    val output: String? = null,
    val reason: String? = null,
    val recommendationValidation: ExecutiveRecommendationValidationDto? = null,
)
