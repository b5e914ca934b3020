package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One AEAD-encrypted frame between host and device; binary fields are base64. */
@Serializable
data class RemoteEncryptedFrame(
    val sessionId: String,
    val sourceId: String,
    val destinationId: String,
    val frameType: RemoteFrameType,
    val sequence: Long,
    val issuedAt: Instant,
    val expiry: Instant,
    val correlationId: String?,
    val idempotencyKey: String?,
    val nonce: String,
    val ciphertext: String,
    val authenticationTag: String,
    val associatedData: String,
    val protocolVersion: Int = 1,
)
