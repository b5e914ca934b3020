/*
 * Records one worker's model call in a serializable form, with its model, input hash, size bounds,
 * state and start time.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Token counts and proposal default to null, so decoded input may leave them out.
 */
@Serializable
public data class DeliveryNativeModelInvocation(
    val role: WorkerRole,
    val attempt: Int,
    val modelId: String,
    val inputSha256: String,
    val inputUpperBound: Long,
    val outputUpperBound: Long,
    val state: String,
    val startedAt: String,
    val inputTokens: Long? = null,
    val outputTokens: Long? = null,
    val proposal: DeliveryWorkerProposal? = null,
)
