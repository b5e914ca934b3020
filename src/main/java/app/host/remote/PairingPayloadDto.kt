/*
 * Carries a host's identity, public key, endpoint and pairing token, plus an optional manual code
 * with expiry.
 */
package app.host.remote

import kotlinx.serialization.Serializable

/**
 * Decoding fills an absent version, manualCode or expiry with its default; other properties are
 * required.
 */
@Serializable
data class PairingPayloadDto(
    val version: Int = 2,
    val hostId: String,
    val displayName: String,
    val publicKeyB64: String,
    val fingerprint: String,
    val credentialVersion: Int,
    val host: String,
    val port: Int,
    val pairingToken: String,
    val manualCode: String? = null,
    val manualCodeExpiresAtEpochMillis: Long? = null,
)
