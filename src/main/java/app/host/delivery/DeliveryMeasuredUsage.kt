package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Metered model usage: input and output token counts for one model.
 */
@Serializable
data class DeliveryMeasuredUsage(
    val modelId: String,
    val inputTokens: Long,
    val outputTokens: Long,
)
