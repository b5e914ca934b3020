package app.host.delivery

import kotlinx.serialization.Serializable

// Carries the worker's proposal plus provenance for a single agent run.

@Serializable
data class DeliveryWorkerReceipt(
    val agentRunId: String,
    val workItemId: String,
    val proposal: DeliveryWorkerProposal,
    val inputTokens: Long,
    val outputTokens: Long,
    val modelId: String,
    val observedAt: String,
)
