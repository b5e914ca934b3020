/*
 * Serializable immutable record tying a review part to its reviewer, model, requested run,
 * findings, evidence reference and error type.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Only reviewResult has a default, UNAVAILABLE_OR_INVALID; every other field must be supplied on
 * construction.
 */
@Serializable
internal data class DeliveryAssessmentReviewUnavailablePart(
    val part: DeliveryAssessmentReviewPart,
    val reviewerRole: WorkerRole,
    val modelId: String,
    val requestedAgentRunId: String,
    val reviewResult: String = "UNAVAILABLE_OR_INVALID",
    val findings: List<String>,
    val evidenceRef: String,
    val errorType: String,
)
