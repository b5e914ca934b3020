/*
 * Runs the host side of a three-stage key-exchange handshake with a remote device, plus small
 * Base64 and random-byte helpers. processInitiation checks a device's stage 1 message for version,
 * bounds, replay, expiry, authorization, credential version and a signed identity proof. It then
 * agrees an X25519 secret with a fresh host ephemeral key, derives a directional key set, answers
 * with a signed stage 2 response whose transcript hash chains onto stage 1, and stores a pending
 * record under the handshake id. processConfirmation must follow for that id: it checks the stage
 * 3 message against the record and verifies the device's key confirmation. On success it moves the
 * id from the pending map to the processed set and returns the key set.
 */
package app.host.remote.crypto

import app.host.security.SecureCredentialStore
import app.shared.contracts.http.RemoteHandshakeAccepted
import app.shared.contracts.http.RemoteHandshakeConfirmation
import app.shared.contracts.http.RemoteHandshakeFailure
import app.shared.contracts.http.RemoteHandshakeFailureCode
import app.shared.contracts.http.RemoteHandshakeInitiation
import app.shared.contracts.http.RemoteHandshakeResponse
import app.shared.contracts.http.RemoteSessionCapabilities
import app.shared.contracts.http.RemoteSessionKeyMetadata
import app.shared.domain.RemoteTransportMode
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.security.PrivateKey
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.KeyAgreement

/** Base64-encode bytes. */
internal fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

/**
 * Throws IllegalArgumentException on malformed text; decodeB64OrNull wraps it so a bad field can
 * become a rejection instead of an exception.
 */
private fun decodeB64(s: String): ByteArray = Base64.getDecoder().decode(s)

/** Decode a Base64 string; returns null when invalid. */
internal fun decodeB64OrNull(s: String): ByteArray? =
    try {
        decodeB64(s)
    } catch (_: IllegalArgumentException) {
        // Only IllegalArgumentException is caught, which is what the JDK decoder throws for
        // malformed Base64.
        null
    }

/** `n` bytes from java.security.SecureRandom. */
internal fun randomBytes(n: Int): ByteArray {
    // A new SecureRandom is created on each call and fills the buffer in place; n = 32 gives the
    // 32-byte host nonce.
    val buf = ByteArray(n)
    SecureRandom().nextBytes(buf)
    return buf
}

/**
 * Host-side handshake negotiation engine.
 *
 * Stateful, thread-safe: tracks pending handshakes, derives session keys,
 * and exposes [discardPending] to drop a pending handshake.
 *
 * Expiry is evaluated against the host's own clock.
 */
class RemoteHandshakeEngine(
    private val secureStore: SecureCredentialStore,
    private val clock: Clock = Clock.System,
) {
    // ── Pending handshake state ──────────────────────────────────────────

    private data class PendingHandshake(
        val handshakeId: String,
        val sessionId: String,
        val deviceId: String,
        val devicePublicKey: String,
        val deviceCredentialVersion: Int,
        val transportMode: RemoteTransportMode,
        val hostEphemeralPrivate: java.security.PrivateKey,
        val keySet: RemoteSessionKeySet,
        val stage1TranscriptHash: ByteArray,
        val stage2TranscriptHash: ByteArray,
        val createdAt: Instant,
        val expiresAt: Instant,
        val acceptedCapabilities: RemoteSessionCapabilities,
        val acceptedLifetimeSeconds: Long,
        val deviceSequenceStart: Long,
    )

    /**
     * Keyed by handshake id and holding everything stage 3 needs: key set, stage 2 hash,
     * negotiated limits and the sequence start. Entries leave when confirmed, discarded, or pruned
     * as expired at the next initiation.
     */
    private val pending = HashMap<String, PendingHandshake>()
    /**
     * Ids that completed stage 3. No method of this class removes entries, so a completed id is
     * refused as a replay for the engine's lifetime.
     */
    private val processedIds = HashSet<String>()

    // ── Limits ────────────────────────────────────────────────────────────

    private val maxPendingPerDevice = 4

    private companion object {
        /**
         * Failure codes reported as retryable in the failure message; every other code is reported
         * as not retryable.
         */
        val RECOMMEND_IMMEDIATE_RETRY = setOf(
            RemoteHandshakeFailureCode.HANDSHAKE_RATE_LIMITED,
            RemoteHandshakeFailureCode.DEVICE_RESTART_DETECTED,
            RemoteHandshakeFailureCode.KEY_DERIVATION_FAILED,
            RemoteHandshakeFailureCode.INTERNAL_ERROR,
        )
        /**
         * 86,400 seconds is 24 hours; a requested lifetime of 172,800 is accepted as 86,400.
         */
        const val MAX_SESSION_LIFETIME_SECONDS = 86_400L
        /**
         * 256 × 1024 = 262,144 bytes; a larger requested frame size is clamped to this.
         */
        const val MAX_FRAME_SIZE = 256L * 1024
        /**
         * Requested batch sizes above 100 are clamped to 100.
         */
        const val MAX_BATCH = 100
    }

    // ── Process initiation ────────────────────────────────────────────────

    /**
     * Process a stage 1 handshake initiation.
     *
     * Returns [HandshakeResponseResult.Responded] with the stage 2 response
     * and key material, or [HandshakeResponseResult.Rejected] on failure.
     *
     * Thread-safe; may be called from any thread.
     */
    @Synchronized
    fun processInitiation(
        initiation: RemoteHandshakeInitiation,
        hostId: String,
        hostCredentialVersion: Int,
        hostPrivateKey: PrivateKey,
        hostLongTermPublicB64: String,
        isDeviceTrusted: Boolean,
        isDeviceSuspended: Boolean,
        isDeviceRevoked: Boolean,
        isRemoteAuthorized: Boolean,
        expectedDeviceCredentialVersion: Int,
        transportMode: RemoteTransportMode = RemoteTransportMode.REMOTE_RELAY,
    ): HandshakeResponseResult {
        // Read once so that pruning and the initiation expiry check agree on the same instant.
        val now = clock.now()

        // ─── 1. Protocol version negotiation ─────────────────────────────
        if (initiation.protocolVersion != "colter-remote-handshake-v1" ||
            initiation.requestedCapabilities.protocolVersion != "colter-remote-handshake-v1"
        ) {
            // Both the message version and the requested capability version must equal the one
            // supported string; either mismatch rejects before any state is touched.
            return reject(initiation.handshakeId, RemoteHandshakeFailureCode.UNSUPPORTED_PROTOCOL, "Unsupported protocol ${initiation.protocolVersion}")
        }

        // ─── 2. Size / capability bounds ─────────────────────────────────
        if (initiation.requestedCapabilities.maxFrameSizeBytes < 1 ||
            initiation.requestedCapabilities.maxBatchSize < 1
        ) {
            // Zero or negative limits are refused here because negotiation later only clamps
            // values downward. This case reports the same code and message as a version mismatch.
            return reject(initiation.handshakeId, RemoteHandshakeFailureCode.UNSUPPORTED_PROTOCOL, "Unsupported protocol ${initiation.protocolVersion}")
        }

        // ─── 3. Prune expired pending state and reject replays ───────────
        synchronized(pending) {
            // Pruning runs on each initiation and also frees the per-device slots counted at step
            // 9; an entry expires once now reaches the device-supplied expiry.
            pending.entries.removeIf { now >= it.value.expiresAt }
            if (initiation.handshakeId in processedIds || initiation.handshakeId in pending) {
                // A repeated id, whether completed or still awaiting stage 3, is refused before
                // any crypto work. Ids rejected at later steps are not recorded, so they can be
                // tried again.
                return reject(initiation.handshakeId, RemoteHandshakeFailureCode.HANDSHAKE_REPLAY, "handshake already processed or pending")
            }
        }

        // ─── 4. Expiry and session lifetime validity ─────────────────────
        if (now >= initiation.expiry || initiation.requestedLifetimeSeconds < 1) {
            // requestedLifetimeSeconds must be at least 1; a zero lifetime is reported as expired.
            return reject(initiation.handshakeId, RemoteHandshakeFailureCode.HANDSHAKE_EXPIRED, "initiation expired")
        }

        // ─── 5. Authorization checks ─────────────────────────────────────
        if (!isDeviceTrusted) {
            // Checked in the order trust, revocation, suspension, remote authorization; the first
            // failing flag decides the reported code.
            return reject(initiation.handshakeId, RemoteHandshakeFailureCode.DEVICE_NOT_TRUSTED, "device not in trusted-devices list")
        }
        if (isDeviceRevoked) {
            return reject(initiation.handshakeId, RemoteHandshakeFailureCode.DEVICE_REVOKED, "device revoked")
        }
        if (isDeviceSuspended) {
            return reject(initiation.handshakeId, RemoteHandshakeFailureCode.DEVICE_SUSPENDED, "device suspended")
        }
        if (!isRemoteAuthorized) {
            return reject(initiation.handshakeId, RemoteHandshakeFailureCode.REMOTE_NOT_AUTHORIZED, "remote not enabled for device")
        }

        // ─── 6. Credential version freshness ─────────────────────────────
        if (initiation.deviceCredentialVersion < expectedDeviceCredentialVersion) {
            // Only older versions are refused; a device version above the expected one passes.
            return reject(
                initiation.handshakeId,
                RemoteHandshakeFailureCode.DEVICE_CREDENTIAL_VERSION_MISMATCH,
                "device credential version ${initiation.deviceCredentialVersion} < expected $expectedDeviceCredentialVersion",
            )
        }

        // ─── 7. Device identity proof ────────────────────────────────────
        val stage1Hash = RemoteHandshakeTranscript.stage1(initiation)
        // The stage 1 hash covers every initiation field except the identity proof, so the
        // signature binds all the others. Any exception while decoding the key is reported as an
        // invalid identity.
        val devicePublic = try {
            decodeEd25519Public(initiation.deviceLongTermPublic)
        } catch (e: Exception) {
            return reject(initiation.handshakeId, RemoteHandshakeFailureCode.INVALID_DEVICE_IDENTITY, "device public key is invalid")
        }

        // A false signature check reports the same code as an undecodable key.
        if (!verifyEd25519(devicePublic, initiation.deviceIdentityProof, stage1Hash)) {
            return reject(initiation.handshakeId, RemoteHandshakeFailureCode.INVALID_DEVICE_IDENTITY, "device identity proof signature is invalid")
        }

        // ─── 8. Device ephemeral key decode ──────────────────────────────
        val deviceEphemeralPublic = try {
            // Any decode failure is reported as INVALID_EPHEMERAL_KEY.
            decodeX25519Public(initiation.deviceEphemeralPublic)
        } catch (e: Exception) {
            return reject(initiation.handshakeId, RemoteHandshakeFailureCode.INVALID_EPHEMERAL_KEY, "device ephemeral key is invalid")
        }

        // ─── 9. Per-device rate limit ─────────────────────────────────────
        synchronized(pending) {
            // Counts pending entries for this device; with a limit of 4, a fifth concurrent
            // initiation is rejected as rate limited, which is marked retryable.
            val existing = pending.values.count { it.deviceId == initiation.deviceId }
            if (existing >= maxPendingPerDevice) {
                return reject(initiation.handshakeId, RemoteHandshakeFailureCode.HANDSHAKE_RATE_LIMITED, "too many pending handshakes")
            }
        }

        // ─── 10. Generate host ephemeral keypair ─────────────────────────
        val hostEphemeral = generateEphemeralX25519KeyPair()
        // The key's standard encoded form, as Base64 text, goes into the response and therefore
        // into the stage 2 hash.
        val hostEphemeralPublicB64 = base64(hostEphemeral.public.encoded)

        // ─── 11. ECDH shared secret ──────────────────────────────────────
        val sharedSecret = try {
            // A single-phase X25519 agreement between the host ephemeral private key and the
            // device ephemeral public key. Any failure is reported as KEY_DERIVATION_FAILED, which
            // is retryable.
            val ka = KeyAgreement.getInstance("X25519")
            ka.init(hostEphemeral.private)
            ka.doPhase(deviceEphemeralPublic, true)
            ka.generateSecret()
        } catch (e: Exception) {
            return reject(initiation.handshakeId, RemoteHandshakeFailureCode.KEY_DERIVATION_FAILED, "ECDH key agreement failed")
        }

        // ─── 12. Host nonce ──────────────────────────────────────────────
        val hostNonce = randomBytes(32)

        // ─── 13. Capability negotiation ──────────────────────────────────
        val acceptedLifetime = minOf(initiation.requestedLifetimeSeconds, MAX_SESSION_LIFETIME_SECONDS)

        // Numeric limits are clamped to the host caps, while feature flags are echoed as
        // requested. For example, 1,000,000 bytes and batch 500 become 262,144 and 100.
        val accepted = RemoteSessionCapabilities(
            maxFrameSizeBytes = minOf(initiation.requestedCapabilities.maxFrameSizeBytes, MAX_FRAME_SIZE),
            maxBatchSize = minOf(initiation.requestedCapabilities.maxBatchSize, MAX_BATCH),
            supportsPendingAttachments = initiation.requestedCapabilities.supportsPendingAttachments,
            supportsRemoteApprovals = initiation.requestedCapabilities.supportsRemoteApprovals,
            supportsKeyRotation = initiation.requestedCapabilities.supportsKeyRotation,
        )

        // ─── 14. Session key derivation ──────────────────────────────────
        val hostSequenceStart = 0L
        // Both sequence starts are fixed at 0; the device value is stored and must be echoed back
        // in stage 3.
        val deviceSequenceStart = 0L
        // Keys come from the shared secret and the stage 1 hash, which ties them to the signed
        // initiation. They start at epoch 1 with a random key id prefixed "sk-".
        val keySet = deriveSessionKeys(
            sessionId = initiation.sessionId,
            protocolVersion = "colter-remote-handshake-v1",
            sharedSecret = sharedSecret,
            stage1TranscriptHash = stage1Hash,
            keyEpoch = 1,
            epochKeyId = "sk-${UUID.randomUUID()}",
        )

        // ─── 15. Stage 2 response preparation ────────────────────────────
        val responseSkeleton = RemoteHandshakeResponse(
            protocolVersion = "colter-remote-handshake-v1",
            handshakeId = initiation.handshakeId,
            sessionId = initiation.sessionId,
            hostId = hostId,
            hostCredentialVersion = hostCredentialVersion,
            hostLongTermPublic = hostLongTermPublicB64,
            hostEphemeralPublic = hostEphemeralPublicB64,
            hostNonce = base64(hostNonce),
            acceptedCapabilities = accepted,
            acceptedLifetimeSeconds = acceptedLifetime,
            hostSequenceStart = hostSequenceStart,
            deviceSequenceStart = deviceSequenceStart,
            transcriptHash = "",
            keyConfirmation = "",
            identityProof = "",
        )

        // stage2 does not read transcriptHash, keyConfirmation or identityProof, so the empty
        // placeholders do not affect the hash.
        val stage2Hash = RemoteHandshakeTranscript.stage2(stage1Hash, responseSkeleton)

        // Host identity proof
        val hostIdentityProof = signEd25519(hostPrivateKey, stage2Hash)

        // Host key confirmation
        val hostKeyConfirmation = computeKeyConfirmation(keySet, stage2Hash, RemoteKeyParty.HOST)

        // The copy fills in only the three unhashed fields, so the sent response matches what was
        // hashed and signed.
        val response = responseSkeleton.copy(
            transcriptHash = base64(stage2Hash),
            keyConfirmation = hostKeyConfirmation,
            identityProof = hostIdentityProof,
        )

        // ─── 16. Store pending state ──────────────────────────────────────
        synchronized(pending) {
            // The record takes created and expiry from the initiation, so the stage 3 window is
            // set by the device's own timestamps.
            pending[initiation.handshakeId] = PendingHandshake(
                handshakeId = initiation.handshakeId,
                sessionId = initiation.sessionId,
                deviceId = initiation.deviceId,
                devicePublicKey = initiation.deviceLongTermPublic,
                deviceCredentialVersion = initiation.deviceCredentialVersion,
                transportMode = transportMode,
                hostEphemeralPrivate = hostEphemeral.private,
                keySet = keySet,
                stage1TranscriptHash = stage1Hash,
                stage2TranscriptHash = stage2Hash,
                createdAt = initiation.created,
                expiresAt = initiation.expiry,
                acceptedCapabilities = accepted,
                acceptedLifetimeSeconds = acceptedLifetime,
                deviceSequenceStart = deviceSequenceStart,
            )
        }

        // The pending record stays in place until stage 3 completes or it is discarded or pruned;
        // the caller gets the same key set and hashes.
        return HandshakeResponseResult.Responded(
            response = response,
            keySet = keySet,
            hostEphemeralPrivate = hostEphemeral.private,
            stage1TranscriptHash = stage1Hash,
            stage2TranscriptHash = stage2Hash,
        )
    }

    // ── Process confirmation (stage 3) ───────────────────────────────────

    @Synchronized
    fun processConfirmation(
        confirmation: RemoteHandshakeConfirmation,
        transportMode: RemoteTransportMode = RemoteTransportMode.REMOTE_RELAY,
    ): HandshakeConfirmResult {
        // An unknown id is reported as expired; this covers an id never started, already
        // confirmed, discarded, or pruned.
        val handshake = synchronized(pending) { pending[confirmation.handshakeId] }
            ?: return rejectConfirm(confirmation.handshakeId, RemoteHandshakeFailureCode.HANDSHAKE_EXPIRED, "no pending handshake for ${confirmation.handshakeId}")

        val now = clock.now()
        if (now >= handshake.expiresAt) {
            // The entry is removed before rejecting, so a late confirmation for this id cannot
            // succeed later.
            discardPending(confirmation.handshakeId)
            return rejectConfirm(confirmation.handshakeId, RemoteHandshakeFailureCode.HANDSHAKE_EXPIRED, "pending handshake expired")
        }

        // ─── 2. Protocol version ─────────────────────────────────────────
        if (confirmation.protocolVersion != "colter-remote-handshake-v1") {
            // This and the next checks reject with TRANSCRIPT_MISMATCH but leave the pending
            // record in place.
            return rejectConfirm(confirmation.handshakeId, RemoteHandshakeFailureCode.TRANSCRIPT_MISMATCH, "confirmation does not match the pending negotiation")
        }

        // ─── 3. Session and sequence start ────────────────────────────────
        if (confirmation.sessionId != handshake.sessionId ||
            confirmation.deviceSequenceStart != handshake.deviceSequenceStart
        ) {
            // The session id and device sequence start (always 0 here) must equal the stored
            // values.
            return rejectConfirm(confirmation.handshakeId, RemoteHandshakeFailureCode.TRANSCRIPT_MISMATCH, "confirmation does not match the pending negotiation")
        }

        // Reject a stage 3 message created before its stage 1 message, at or
        // after the pending expiry, or more than two minutes ahead of the
        // local clock.
        if (confirmation.created < handshake.createdAt ||
            confirmation.created >= handshake.expiresAt ||
            confirmation.created.toEpochMilliseconds() > now.toEpochMilliseconds() + 120_000L
        ) {
            // With now = T, a creation time of T+121 s is refused, while T+119 s passes if it also
            // lies within the pending window.
            return rejectConfirm(confirmation.handshakeId, RemoteHandshakeFailureCode.TRANSCRIPT_MISMATCH, "confirmation does not match the pending negotiation")
        }

        // ─── 3b. Single-path binding ─────────────────────────────────────
        // A stage 3 message must arrive on the transport its initiation used;
        // a mismatch is rejected and the pending stage 2 state is kept.
        if (transportMode != handshake.transportMode) {
            // The pending state is kept, so a retry on the original transport can still succeed
            // before expiry.
            return rejectConfirm(
                confirmation.handshakeId,
                RemoteHandshakeFailureCode.ROUTING_PATH_MISMATCH,
                "confirmation arrived on a different transport",
            )
        }

        // ─── 4. Transcript hash verification ─────────────────────────────
        val receivedHash = decodeB64OrNull(confirmation.transcriptHash)
        // Malformed Base64 and a differing hash are both rejected; contentEquals compares byte by
        // byte.
        if (receivedHash == null || !receivedHash.contentEquals(handshake.stage2TranscriptHash)) {
            return rejectConfirm(confirmation.handshakeId, RemoteHandshakeFailureCode.TRANSCRIPT_MISMATCH, "transcript hash does not match the pending handshake")
        }

        // ─── 5. Device key confirmation ──────────────────────────────────
        val receivedConfirmation = decodeB64OrNull(confirmation.deviceKeyConfirmation)
        // Verifies the DEVICE-role confirmation against the stored key set and stage 2 hash, which
        // shows the device derived the same keys.
        if (receivedConfirmation == null || !verifyKeyConfirmation(
                handshake.keySet, handshake.stage2TranscriptHash,
                RemoteKeyParty.DEVICE, receivedConfirmation,
            )
        ) {
            return rejectConfirm(confirmation.handshakeId, RemoteHandshakeFailureCode.DEVICE_KEY_CONFIRMATION_MISMATCH, "device key confirmation mismatch")
        }

        // ─── 6. Stage 3 transcript hash ───────────────────────────────────
        val stage3Hash = RemoteHandshakeTranscript.stage3(handshake.stage2TranscriptHash, confirmation)

        // ─── 7. Build accepted message ────────────────────────────────────
        val sessionExpiry = Instant.fromEpochMilliseconds(now.toEpochMilliseconds() + handshake.acceptedLifetimeSeconds * 1000L)
        // Session expiry is now plus the accepted lifetime; a 3,600 s lifetime gives now +
        // 3,600,000 ms. The key metadata reports the stored epoch and key id.
        val accepted = RemoteHandshakeAccepted(
            protocolVersion = "colter-remote-handshake-v1",
            sessionId = handshake.sessionId,
            transcriptHash = base64(stage3Hash),
            expiryTimestamp = sessionExpiry,
            hostSequenceStart = null,
            capabilities = handshake.acceptedCapabilities,
            keyMetadata = RemoteSessionKeyMetadata(
                sessionId = handshake.sessionId,
                keyEpoch = handshake.keySet.keyEpoch,
                epochKeyId = handshake.keySet.epochKeyId,
                activatedAt = now,
                previousEpochRetiredAt = null,
                aeadAlgorithm = "AES-256-GCM",
                directionalKeyDerivation = "directional-keys",
                protocolVersion = "colter-remote-handshake-v1",
            ),
        )

        // Marking the id processed and removing it under one lock keeps it from being initiated or
        // confirmed again.
        synchronized(pending) {
            processedIds += handshake.handshakeId
            pending.remove(handshake.handshakeId)
        }

        // Device identity and transport come from the pending record, not from the confirmation
        // message.
        return HandshakeConfirmResult.Accepted(
            accepted = accepted,
            keySet = handshake.keySet,
            deviceId = handshake.deviceId,
            devicePublicKey = handshake.devicePublicKey,
            deviceCredentialVersion = handshake.deviceCredentialVersion,
            transportMode = handshake.transportMode,
        )
    }

    // ── Pending management ────────────────────────────────────────────────

    fun discardPending(handshakeId: String) {
        // Removing an id that is not pending has no effect; processed ids are untouched.
        synchronized(pending) { pending.remove(handshakeId) }
    }

    fun discardAllPending() {
        // Clears all pending handshakes but keeps processed ids, so those ids are still refused as
        // replays.
        synchronized(pending) { pending.clear() }
    }

    /**
     * Returns the first matching pending record's device, or null once that handshake is
     * confirmed, discarded or pruned.
     */
    fun deviceIdForSession(sessionId: String): String? = synchronized(pending) {
        pending.values.firstOrNull { it.sessionId == sessionId }?.deviceId
    }

    /**
     * Counts expired entries too until the next initiation prunes them.
     */
    fun pendingHandshakeCount(): Int = synchronized(pending) { pending.size }

    // ── Helpers ────────────────────────────────────────────────────────────

    private fun reject(handshakeId: String, code: RemoteHandshakeFailureCode, message: String): HandshakeResponseResult.Rejected {
        // retryable follows from membership in RECOMMEND_IMMEDIATE_RETRY; the timestamp is read
        // from the clock at rejection time.
        return HandshakeResponseResult.Rejected(
            RemoteHandshakeFailure(
                handshakeId = handshakeId,
                reasonCode = code,
                message = message,
                retryable = code in RECOMMEND_IMMEDIATE_RETRY,
                timestamp = clock.now(),
            ),
        )
    }

    /**
     * Same as reject but wrapped as a confirmation result.
     */
    private fun rejectConfirm(handshakeId: String, code: RemoteHandshakeFailureCode, message: String): HandshakeConfirmResult.Rejected {
        return HandshakeConfirmResult.Rejected(
            RemoteHandshakeFailure(
                handshakeId = handshakeId,
                reasonCode = code,
                message = message,
                retryable = code in RECOMMEND_IMMEDIATE_RETRY,
                timestamp = clock.now(),
            ),
        )
    }
}
