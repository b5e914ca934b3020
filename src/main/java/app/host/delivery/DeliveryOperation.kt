/*
 * Serializable record of one delivery operation: its step, request hash, status and an optional
 * receipt.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryOperation(
    val key: String,
    val runId: String,
    val step: DeliveryStep,
    val requestHash: String,
    val status: String,
    val receipt: String? = null,
)
