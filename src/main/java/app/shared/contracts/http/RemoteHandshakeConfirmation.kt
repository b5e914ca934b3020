package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Stage 3 of the handshake, sent by the device. */
@Serializable
data class RemoteHandshakeConfirmation(
    val protocolVersion: String,
    val handshakeId: String,
    val sessionId: String,
    val transcriptHash: String,
    val deviceKeyConfirmation: String,
    val deviceSequenceStart: Long,
    val created: Instant,
)
