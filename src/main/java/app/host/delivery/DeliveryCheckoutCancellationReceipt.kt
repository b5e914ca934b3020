/*
 * Declares a kotlinx-serializable data record of cancellation details for a delivery checkout
 * request.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Only signature has a default, so decoded input may omit it while every other field is required.
 */
@Serializable
data class DeliveryCheckoutCancellationReceipt(
    val requestRef: String,
    val requestSha256: String,
    val requestId: String,
    val waiterId: String,
    val waiterSequence: Long,
    val repository: String,
    val nextSafeAction: String,
    val previousPhase: String,
    val cancelledAt: String,
    val signature: String? = null,
)
