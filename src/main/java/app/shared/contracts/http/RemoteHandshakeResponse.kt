package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Stage 2 of the handshake, sent by the host. */
@Serializable
data class RemoteHandshakeResponse(
    val protocolVersion: String,
    val handshakeId: String,
    val sessionId: String,
    val hostId: String,
    val hostCredentialVersion: Int,
    val hostLongTermPublic: String,
    val hostEphemeralPublic: String,
    val hostNonce: String,
    val acceptedCapabilities: RemoteSessionCapabilities,
    val acceptedLifetimeSeconds: Long,
    val hostSequenceStart: Long,
    val deviceSequenceStart: Long,
    val transcriptHash: String,
    val keyConfirmation: String,
    val identityProof: String,
)
