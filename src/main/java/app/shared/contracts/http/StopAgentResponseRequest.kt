/*
 * Identifies the run by conversation id and agent run id, plus an idempotency key.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class StopAgentResponseRequest(
    val conversationId: String,
    val agentRunId: String,
    val idempotencyKey: String,
)
