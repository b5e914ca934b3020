/*
 * Immutable value holding one agent run's ids, input and output token counts, and response text.
 */
package app.host.delivery

data class DeliveryControlPlaneModelResult(
    val agentRunId: String,
    val agentId: String,
    val inputTokens: Long,
    val outputTokens: Long,
    val response: String,
)
