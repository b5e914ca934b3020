package app.host.remote.crypto

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

// X.509 SubjectPublicKeyInfo prefix of a raw 32-byte Ed25519 key (OID 1.3.101.112).
private val ED25519_X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)

/**
 * Decodes a base64 Ed25519 public key, either X.509 encoded or the raw 32 bytes; throws
 * IllegalArgumentException or a GeneralSecurityException when it is not one.
 */
fun decodeEd25519Public(publicKeyB64: String): PublicKey {
    // Invalid base64 throws IllegalArgumentException here.
    val bytes = Base64.getDecoder().decode(publicKeyB64)
    // Exactly 32 bytes are taken as a raw key and given the X.509 prefix. Any other size is parsed
    // as X.509 as it is.
    val encoded = if (bytes.size == 32) ED25519_X509_PREFIX + bytes else bytes
    return KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(encoded))
}

/** True only when [signatureB64] is a valid Ed25519 signature of [message] by [publicKey]. */
fun verifyEd25519(publicKey: PublicKey, signatureB64: String, message: ByteArray): Boolean {
    val signature = try {
        Base64.getDecoder().decode(signatureB64)
    } catch (_: IllegalArgumentException) {
        return false
    }
    // Ed25519 signatures are always 64 bytes, so any other size is rejected without verifying.
    if (signature.size != 64) return false
    return try {
        Signature.getInstance("Ed25519").run {
            initVerify(publicKey)
            update(message)
            verify(signature)
        }
    } catch (_: SignatureException) {
        // Only SignatureException is turned into false. A key that cannot be used for verification
        // still throws from initVerify.
        false
    }
}

/** Signs [message] with an Ed25519 private key; the signature is returned base64 encoded. */
fun signEd25519(privateKey: PrivateKey, message: ByteArray): String =
    Base64.getEncoder().encodeToString(
        Signature.getInstance("Ed25519").run {
            initSign(privateKey)
            update(message)
            sign()
        },
    )

/**
 * Lowercase hex SHA-256 of the key's X.509 encoding, so the raw and X.509 forms of one key give the
 * same fingerprint.
 */
fun ed25519Fingerprint(publicKeyB64: String): String =
    MessageDigest.getInstance("SHA-256").digest(decodeEd25519Public(publicKeyB64).encoded)
        .joinToString("") { "%02x".format(it) }
