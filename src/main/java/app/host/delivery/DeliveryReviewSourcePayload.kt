package app.host.delivery

import kotlinx.serialization.Serializable

// base64 holds the source's content encoded as base64.
@Serializable
data class DeliveryReviewSourcePayload(
    val sourceId: String,
    val base64: String,
)
