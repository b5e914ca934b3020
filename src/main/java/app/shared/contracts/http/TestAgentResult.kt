/*
 * Result of testing an agent: the model used, execution location, success flag and preview, with
 * optional latency and failure reason.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class TestAgentResult(
    val agentId: String,
    val modelId: String,
    val modelName: String,
    val executionLocation: ExecutionLocation,
    val success: Boolean,
    val responsePreview: String,
    val latencyMs: Long? = null,
    val failureReason: String? = null,
)
