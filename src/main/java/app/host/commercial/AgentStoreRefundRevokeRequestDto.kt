/*
 * Serializable request holding a reason; decoding input that omits the reason uses the default
 * value.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class AgentStoreRefundRevokeRequestDto(
    val reason: String = "CUSTOMER_REFUND_REVOCATION",
)
