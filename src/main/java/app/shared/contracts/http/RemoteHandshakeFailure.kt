package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** [retryable] false tells the device not to retry until the cause is fixed. */
@Serializable
data class RemoteHandshakeFailure(
    val handshakeId: String,
    val reasonCode: RemoteHandshakeFailureCode,
    val message: String,
    val retryable: Boolean,
    val timestamp: Instant,
)
