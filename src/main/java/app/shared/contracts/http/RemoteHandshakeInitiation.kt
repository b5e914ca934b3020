package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Stage 1 of the handshake, sent by the device. */
@Serializable
data class RemoteHandshakeInitiation(
    val protocolVersion: String,
    val handshakeId: String,
    val sessionId: String,
    val hostRoutingId: String,
    val deviceRoutingId: String,
    val deviceId: String,
    val deviceCredentialVersion: Int,
    val deviceLongTermPublic: String,
    val deviceEphemeralPublic: String,
    val deviceNonce: String,
    val requestedCapabilities: RemoteSessionCapabilities,
    val requestedLifetimeSeconds: Long,
    val created: Instant,
    val expiry: Instant,
    val deviceIdentityProof: String,
)
