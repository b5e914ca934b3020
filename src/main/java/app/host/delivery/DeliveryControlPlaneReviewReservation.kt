/*
 * Immutable record linking a run, binding hash and model to input and output upper bounds.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * The generated serializer keys on property names, so renaming one changes the encoded form.
 */
@Serializable
data class DeliveryControlPlaneReviewReservation(
    val agentRunId: String,
    val targetBindingSha256: String,
    val modelId: String,
    val inputUpperBound: Long,
    val outputUpperBound: Long,
    val reservedAt: String,
)
