package app.host.remote.crypto

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

// X.509 SubjectPublicKeyInfo prefix of a raw 32-byte X25519 key (OID 1.3.101.110).
private val X25519_X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00)

internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

/** Decodes a base64 X25519 public key, X.509 encoded or the raw 32 bytes. */
fun decodeX25519Public(publicKeyB64: String): PublicKey {
    val bytes = Base64.getDecoder().decode(publicKeyB64)
    // A raw 32-byte key gets the fixed X.509 header so the X25519 KeyFactory, which takes only an
    // X509EncodedKeySpec, accepts it. Any other length is passed on unchanged and must already be
    // a full encoding.
    val encoded = if (bytes.size == 32) X25519_X509_PREFIX + bytes else bytes
    return KeyFactory.getInstance("X25519").generatePublic(X509EncodedKeySpec(encoded))
}

fun generateEphemeralX25519KeyPair(): KeyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair()

/**
 * HKDF-SHA256: extracts with [stage1TranscriptHash] as salt over [sharedSecret], then expands one
 * 32-byte key per [RemoteKeyLabels] label. A rekey passes the previous epoch's rekey secret and
 * salt in the same places.
 */
fun deriveSessionKeys(
    sessionId: String,
    protocolVersion: String,
    sharedSecret: ByteArray,
    stage1TranscriptHash: ByteArray,
    keyEpoch: Int,
    epochKeyId: String,
): RemoteSessionKeySet {
    // HKDF-Extract is HMAC keyed by the salt (the transcript hash) over the input key material, so
    // the argument order here is salt first.
    val prk = hmacSha256(stage1TranscriptHash, sharedSecret)
    fun expand(label: String, length: Int = 32) = hkdfExpand(prk, RemoteKeyLabels.bytes(label), length)
    return RemoteSessionKeySet(
        sessionId = sessionId,
        protocolVersion = protocolVersion,
        mobileToHostKey = expand(RemoteKeyLabels.MOBILE_TO_HOST),
        hostToMobileKey = expand(RemoteKeyLabels.HOST_TO_MOBILE),
        deviceConfirmKey = expand(RemoteKeyLabels.DEVICE_CONFIRM),
        hostConfirmKey = expand(RemoteKeyLabels.HOST_CONFIRM),
        rekeySecret = expand(RemoteKeyLabels.REKEY),
        diagnosticFingerprint = expand(RemoteKeyLabels.DIAGNOSTIC, 8).joinToString("") { "%02x".format(it) },
        keyEpoch = keyEpoch,
        keyId = epochKeyId,
    )
}

/** HMAC-SHA256 of the transcript hash under the party's confirmation key, base64 encoded. */
fun computeKeyConfirmation(keySet: RemoteSessionKeySet, transcriptHash: ByteArray, party: RemoteKeyParty): String =
    Base64.getEncoder().encodeToString(hmacSha256(keySet.confirmKeyFor(party), transcriptHash))

/** Constant-time comparison of [received] with the confirmation the party should have sent. */
fun verifyKeyConfirmation(
    keySet: RemoteSessionKeySet,
    transcriptHash: ByteArray,
    party: RemoteKeyParty,
    received: ByteArray,
): Boolean = MessageDigest.isEqual(hmacSha256(keySet.confirmKeyFor(party), transcriptHash), received)

private fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        doFinal(data)
    }

private fun hkdfExpand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    var block = ByteArray(0)
    var counter = 1
    while (out.size() < length) {
        // T(i) = HMAC(prk, T(i-1) | info | i), with T(0) empty. The counter is one byte, so one
        // label can yield at most 255 × 32 = 8160 bytes.
        block = hmacSha256(prk, block + info + byteArrayOf(counter.toByte()))
        out.write(block)
        counter++
    }
    // The last block is cut to length. The 8-byte diagnostic takes the first 8 bytes of block 1,
    // which gives 16 hex characters.
    return out.toByteArray().copyOf(length)
}
