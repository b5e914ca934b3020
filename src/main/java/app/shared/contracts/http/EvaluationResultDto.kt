package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One scenario result of an evaluation run. */
@Serializable
data class EvaluationResultDto(
    val evaluationId: String,
    val skillVersionId: String,
    val agentId: String?,
    val modelId: String?,
    val providerId: String?,
    val executionLocation: String?,
    val scenarioName: String,
    val input: String,
    val actualResult: String,
    val passed: Boolean,
    val failureReasons: List<String> = emptyList(),
    val safetyViolations: List<String> = emptyList(),
    val durationMs: Long,
    val inputTokens: Int? = null,
    val outputTokens: Int? = null,
    val createdAt: Instant,
    val evidenceReferences: List<String> = emptyList(),
)
