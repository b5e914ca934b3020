package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Runs a skill version's evaluation scenarios with an agent; the compare ids are set only when comparing. */
@Serializable
data class EvaluationRunRequest(
    val skillVersionId: String,
    val agentId: String,
    val mode: String = "SINGLE",
    val compareVersionId: String? = null,
    val compareModelId: String? = null,
    val idempotencyKey: String,
)
