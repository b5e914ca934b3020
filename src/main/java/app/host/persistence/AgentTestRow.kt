/*
 * Holds one stored agent test result: model, execution location, outcome, response preview,
 * optional latency and failure reason.
 */
package app.host.persistence

import kotlinx.datetime.Instant

data class AgentTestRow(
    val id: String,
    val agentId: String,
    val modelId: String,
    val modelName: String,
    val executionLocation: String,
    val success: Boolean,
    val responsePreview: String,
    val latencyMs: Long?,
    val failureReason: String?,
    val createdAt: Instant,
)
