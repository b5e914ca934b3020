/*
 * Signs and verifies delivery payloads with HMAC-SHA256 under a per-provider key kept in the
 * secure credential store. sign creates and stores a random 32-byte key on first use, while
 * requireVerified only reads an existing key and compares signatures in constant time. Both go
 * through mac, so a provider must be signed for before verification can succeed.
 */
package app.host.delivery

import app.host.security.SecureCredentialStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object DeliveryNativeAttestation {
    fun sign(payload: String, provider: String, credentials: SecureCredentialStore): String {
        require(credentials.isAvailable()) { "Native secure storage is required for delivery attestation" }
        val key = credentials.retrieveByProviderId(provider) ?: run {
            val random = ByteArray(32).also(SecureRandom()::nextBytes)
            val encoded = Base64.getEncoder().encodeToString(random)
            credentials.store(provider, encoded)
            // Reading the key back catches a store that silently dropped it, which would leave
            // later signatures unverifiable.
            require(credentials.retrieveByProviderId(provider) == encoded) { "Native attestation key storage was not confirmed" }
            encoded
        }
        return mac(payload, key)
    }

    fun requireVerified(payload: String, signature: String?, provider: String, credentials: SecureCredentialStore) {
        // The regex accepts only 64 lowercase hex characters, the exact form mac emits, so
        // uppercase hex is rejected.
        require(signature != null && signature.matches(Regex("[0-9a-f]{64}")) && credentials.isAvailable()) {
            "A native delivery attestation and secure storage are required"
        }
        val key = credentials.retrieveByProviderId(provider) ?: error("Native attestation producer key is missing")
        require(MessageDigest.isEqual(signature.toByteArray(Charsets.US_ASCII), mac(payload, key).toByteArray(Charsets.US_ASCII))) {
            "Native delivery attestation was changed or rebound"
        }
    }

    fun mac(payload: String, encoded: String): String {
        val key = Base64.getDecoder().decode(encoded)
        require(key.size == 32) { "Invalid native delivery attestation key" }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        return mac.doFinal(payload.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
