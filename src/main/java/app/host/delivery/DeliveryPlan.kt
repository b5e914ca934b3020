package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Description of one delivery: the steps to run and why they were selected. No field is nullable.
 */
@Serializable
data class DeliveryPlan(
    val steps: List<DeliveryStep>,
    val selectionReason: String,
)
