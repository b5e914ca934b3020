/*
 * Serializable record of a model's reserved input and output upper bounds, which starts in the
 * RESERVED usage state unless another is given.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryInvocationReservation(
    val modelId: String,
    val inputUpperBound: Long,
    val outputUpperBound: Long,
    val state: DeliveryInvocationUsageState = DeliveryInvocationUsageState.RESERVED,
)
