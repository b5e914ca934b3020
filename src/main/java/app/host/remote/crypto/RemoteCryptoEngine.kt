package app.host.remote.crypto

import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteFrameType

import java.security.SecureRandom
import java.util.Base64
import java.util.HashSet

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 Frame-level crypto envelope for remote sessions.
 * Host-side implementation.
 * - Session-bound key derivation
 * - Per-frame IV (AES-256-GCM 12-byte nonce)
 * - Associated data binding (sessionId, hostId, deviceId, protocol version)
 * - Sequence/replay counters
 * - Key rotation support (epoch-based)
 *
 * Security: decrypt/authenticate fails closed.
 */
class RemoteCryptoEngine(private val sessionId: String, private val hostId: String, private val deviceId: String) {

    /**
     * This one generator supplies every nonce, key id and generated key used by this engine.
     */
    private val secureRandom = SecureRandom()
    private var sessionKey: SecretKey? = null
    // Handshake-derived, direction-separated session keys.  When set,
    // takes precedence over the single sessionKey.
    private var keySet: RemoteSessionKeySet? = null
    /**
     * An empty string means no key is active; getCurrentKeyId turns it into null.
     */
    private var keyId: String = ""
    private var keyDerivedAt: Instant = Instant.fromEpochMilliseconds(0)
    /**
     * Null means no rotation is scheduled. Each install or derive replaces the previous value,
     * even with null.
     */
    private var nextRotationDue: Instant? = null
    /**
     * Counts outgoing frames and is reset only by closeSession. Rotation keeps counting, so
     * sequence numbers keep rising across epochs.
     */
    private var nextSequence: Long = 0L
    /**
     * Holds incoming sequences that passed authentication. Rotation and closeSession clear it, so
     * a number seen in an old epoch can be accepted again after either.
     */
    private val seenSequences = HashSet<Long>()

    /**
     * Install a handshake-derived session-key set.  Sealing uses
     * `hostToMobileKey`; frames from the device are opened with
     * `mobileToHostKey`.  Key rotation calls this again with the next
     * epoch's key set.
     */
    fun installKeySet(set: RemoteSessionKeySet, rotateAfterSeconds: Long? = null): String {
        // Clearing sessionKey leaves the key set as the only key source; currentKey and
        // currentKeyFor check keySet first anyway.
        this.keySet = set
        this.sessionKey = null
        this.keyId = set.epochKeyId
        this.keyDerivedAt = Clock.System.now()
        this.nextRotationDue = rotateAfterSeconds?.let {
            // Seconds become milliseconds. For example, rotateAfterSeconds = 600 puts the due time
            // 600,000 ms after keyDerivedAt.
            Instant.fromEpochMilliseconds(keyDerivedAt.toEpochMilliseconds() + it * 1000)
        }
        return keyId
    }

    /**
     * Derive a fresh random session key.
     * Returns key id and sets rotation schedule if provided.
     */
    fun deriveSessionKey(rotateAfterSeconds: Long? = null): String {
        val kg = KeyGenerator.getInstance("AES")
        // A 256-bit key matches the AES-256-GCM envelope.
        kg.init(256, secureRandom)
        sessionKey = kg.generateKey()
        // keySet must be dropped, or currentKey and currentKeyFor would keep returning its keys
        // instead of this one.
        keySet = null
        keyId = "key-${sessionId}-${secureRandom.nextLong()}"
        keyDerivedAt = Clock.System.now()
        nextRotationDue = rotateAfterSeconds?.let {
            Instant.fromEpochMilliseconds(keyDerivedAt.toEpochMilliseconds() + it * 1000)
        }
        return keyId
    }

    /**
     * Rotate key: new salt for next epoch. When a handshake-derived key set is
     * installed, rotates to the next epoch set with a salt derived from the
     * session id; otherwise falls back to a fresh random key.
     */
    fun rotateKey(rotateAfterSeconds: Long? = null): String {
        // Replay history is cleared before the next epoch's key takes effect.
        seenSequences.clear()
        val current = keySet
        return if (current != null) {
            // The salt depends only on sessionId, so every rotation of one session passes
            // nextEpoch the same salt.
            val salt = sha256(sessionId.toByteArray(Charsets.UTF_8))
            installKeySet(current.nextEpoch(salt), rotateAfterSeconds)
        } else {
            deriveSessionKey(rotateAfterSeconds)
        }
    }

    /**
     * Encrypt a frame.
     */
    fun encrypt(
        plaintext: ByteArray,
        frameType: RemoteFrameType,
        correlationId: String? = null,
        idempotencyKey: String? = null,
        expirySeconds: Long = 300,
    ): RemoteEncryptedFrame {
        // With no key installed or derived this throws IllegalStateException instead of returning
        // a failure.
        val key = currentKey()
        // GCM must not reuse a nonce under one key, so each frame draws 12 fresh random bytes.
        val iv = ByteArray(12).also { secureRandom.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Pin the auth tag to 128 bits explicitly — the decrypt path splits
        // ciphertext||tag at 16 bytes.
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.ENCRYPT_MODE, key, spec)
        val aad = bindAad()
        cipher.updateAAD(aad)
        // A 40-byte plaintext yields 56 bytes here: bytes 0..39 are ciphertext and 40..55 are the
        // tag.
        val ciphertextWithTag = cipher.doFinal(plaintext)
        // AES/GCM/NoPadding.doFinal returns ciphertext||tag where the tag is a
        // 16-byte suffix — split accordingly.
        val ciphertext = ciphertextWithTag.copyOfRange(0, ciphertextWithTag.size - 16)
        val tag = ciphertextWithTag.copyOfRange(ciphertextWithTag.size - 16, ciphertextWithTag.size)

        val now = Clock.System.now()
        // Sequence is post-incremented, so the first frame after a reset carries 0. Expiry counts
        // from issuedAt: the default 300 s gives issuedAt + 300,000 ms.
        val frame = RemoteEncryptedFrame(
            sessionId = sessionId,
            sourceId = hostId,
            destinationId = deviceId,
            frameType = frameType,
            sequence = nextSequence++,
            issuedAt = now,
            expiry = Instant.fromEpochMilliseconds(now.toEpochMilliseconds() + expirySeconds * 1000L),
            correlationId = correlationId,
            idempotencyKey = idempotencyKey,
            nonce = base64(iv),
            ciphertext = base64(ciphertext),
            authenticationTag = base64(tag),
            associatedData = base64(aad),
        )
        return frame
    }

    /**
     * Decrypt a frame. Validates binding, sequence/replay, expiry.
     */
    fun decrypt(frame: RemoteEncryptedFrame): Result<ByteArray> {
        // Reject peers speaking a different protocol version.
        if (frame.protocolVersion != 1) {
            return Result.failure(RemoteCryptoError("Protocol version ${frame.protocolVersion} incompatible"))
        }
        // Validate binding BEFORE expiry: a frame from the wrong source/destination
        // is an authentication failure and must not be downgraded to "expired" by
        // calling code. Fail closed early.
        val validParticipants = setOf(hostId, deviceId)
        // Both ends must be one of the two known parties, and they must differ. Frames in either
        // direction pass; a frame from a party to itself does not.
        if (frame.sessionId != sessionId || frame.sourceId !in validParticipants || frame.destinationId !in validParticipants || frame.sourceId == frame.destinationId) {
            return Result.failure(RemoteCryptoError("Frame binding mismatch (host/device/session)"))
        }
        // Replay check
        if (frame.sequence in seenSequences) {
            // The replay check runs before authentication. That is sound only because a sequence
            // is recorded solely after doFinal succeeds, so a rejected frame never blocks a
            // number.
            return Result.failure(RemoteCryptoError("Replay detected: sequence ${frame.sequence} already seen"))
        }
        // Expiry
        val now = Clock.System.now()
        // A frame is accepted up to and including its expiry instant.
        if (frame.expiry < now) {
            return Result.failure(RemoteCryptoError("Frame expired"))
        }
        // The key is picked from the claimed sourceId. A frame claiming the wrong direction gets
        // the other key and fails authentication.
        val key = currentKeyFor(frame.sourceId) ?: return Result.failure(RemoteCryptoError("Session key not derived"))
        return runCatching {
            val iv = decodeBase64(frame.nonce)
            val ciphertext = decodeBase64(frame.ciphertext)
            val tag = decodeBase64(frame.authenticationTag)
            // AEAD input = ciphertext || tag.
            val combined = ciphertext + tag
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Pin the auth tag to 128 bits explicitly so a shorter tag is never
            // accepted.
            val spec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, key, spec)
            // Authenticate against the locally computed session binding, never
            // against binding data carried by the frame itself.
            cipher.updateAAD(bindAad())
            // A bad tag, nonce or AAD makes doFinal throw, and runCatching turns that into the
            // failure below.
            val plaintext = cipher.doFinal(combined)
            // A sequence is recorded only after authentication succeeds.
            seenSequences.add(frame.sequence)
            plaintext
        }.onFailure { err ->
            // Any decoding or authentication failure is reported as a crypto error.
            return Result.failure(RemoteCryptoError("Decryption/authentication failed: ${err.message}"))
        }
    }

    /**
     * Close session, drop key material and counters.
     */
    fun closeSession() {
        // keyDerivedAt and nextRotationDue are left as they were. Emptying keyId makes
        // getCurrentKeyId return null.
        sessionKey = null
        keySet = null
        keyId = ""
        seenSequences.clear()
        nextSequence = 0
    }

    /**
     * Encryption key for host→mobile frames.
     */
    private fun currentKey(): SecretKey {
        // Sealing uses the host-to-mobile key whenever a key set is present, wrapped fresh from
        // its raw bytes on each call.
        keySet?.let { return SecretKeySpec(it.hostToMobileKey, "AES") }
        return sessionKey ?: error("Session key not derived; call installKeySet or deriveSessionKey first")
    }

    /** Decryption key for a frame from `sourceId`: mobileToHostKey when from the device, hostToMobileKey otherwise. */
    private fun currentKeyFor(sourceId: String): SecretKey? {
        keySet?.let {
            // The device's frames use the mobile-to-host key. The only other source that passes
            // binding is the host, and its frames use the host-to-mobile key.
            val raw = if (sourceId == deviceId) it.mobileToHostKey else it.hostToMobileKey
            return SecretKeySpec(raw, "AES")
        }
        return sessionKey
    }

    fun getCurrentKeyId(): String? = keyId.ifEmpty { null }

    /**
     * Built only from the three ids and version 1, so every frame in both directions carries the
     * same AAD. Kotlin's toByteArray defaults to UTF-8.
     */
    private fun bindAad(): ByteArray =
        "$sessionId|$hostId|$deviceId|1".toByteArray()

    private fun base64(bytes: ByteArray): String =
        Base64.getEncoder().encodeToString(bytes)

    /**
     * Malformed Base64 throws IllegalArgumentException; inside decrypt's runCatching this becomes
     * a crypto error.
     */
    private fun decodeBase64(s: String): ByteArray =
        Base64.getDecoder().decode(s)
}
