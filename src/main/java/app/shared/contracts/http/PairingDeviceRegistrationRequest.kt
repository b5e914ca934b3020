package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A device's pairing bootstrap; identityProof is its signature over the registration transcript. */
@Serializable
data class PairingDeviceRegistrationRequest(
    val protocolVersion: Int,
    val hostId: String,
    val hostFingerprint: String,
    val deviceId: String,
    val displayName: String,
    val devicePublicKeyB64: String,
    val deviceFingerprint: String,
    val deviceCredentialVersion: Int,
    val pairingToken: String,
    val identityProof: String,
)
