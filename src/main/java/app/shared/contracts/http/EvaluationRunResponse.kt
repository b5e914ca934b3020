/*
 * Evaluation run outcome: pass and fail counts, per-scenario results, mode as a plain string and
 * createdAt as an Instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class EvaluationRunResponse(
    val evaluationId: String,
    val skillVersionId: String,
    val agentId: String,
    val mode: String,
    val passedCount: Int,
    val failedCount: Int,
    val results: List<EvaluationResultDto>,
    val createdAt: Instant,
)
