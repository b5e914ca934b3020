/*
 * Records an inbound webhook by provider, event type and payload hash, with its verification
 * result and correlation id.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class WebhookReceipt(
    val receiptId: String,
    val provider: String,
    val eventType: String,
    val payloadHash: String,
    val verification: WebhookVerification,
    val receivedAt: Instant,
    val correlationId: String,
)
