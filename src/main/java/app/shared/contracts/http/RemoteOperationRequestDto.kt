package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One host API call carried over the encrypted remote channel. */
@Serializable
data class RemoteOperationRequestDto(
    val protocolVersion: Int,
    val operationId: String,
    val idempotencyKey: String,
    val sessionId: String,
    val deviceId: String,
    val method: String,
    val path: String,
    val bodyJson: String? = null,
    val correlationId: String? = null,
    val expiresAt: Instant,
    val customer: RemoteCustomerCredentials? = null,
)
