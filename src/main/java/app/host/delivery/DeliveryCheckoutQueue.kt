/*
 * Serializable record of checkout waiters; by default the waiter list is empty and the sequence
 * starts at 1.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryCheckoutQueue(
    val schemaVersion: Int = 1,
    val nextSequence: Long = 1L,
    val waiters: List<DeliveryCheckoutWaiter> = emptyList(),
)
