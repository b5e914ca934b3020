/*
 * Bundles one remote session's record: fixed identity and creation fields alongside mutable state,
 * counters, sequence tracking and a pending-frame queue, all updated in place.
 */
package app.host.remote.session

import app.host.remote.crypto.RemoteCryptoEngine
import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteSessionState
import app.shared.domain.RemoteTransportMode
import kotlinx.datetime.Instant

/**
 * As a data class, copy() shares the same seenSequences, pendingFrames and cryptoEngine with the
 * original, and equals/hashCode include those mutable collections, so they change as the
 * collections change; the default frame limit is 256 × 1024 = 262144 bytes.
 */
data class RemoteSessionContext(
    val sessionId: String,
    val hostId: String,
    val deviceId: String,
    var transportMode: RemoteTransportMode,
    var state: RemoteSessionState,
    var encryptionState: String,
    var keyRotationState: String,
    var sequenceCheckpoint: Long,
    var syncCursor: String?,
    var qualityClassification: String,
    var retryCount: Int,
    var reconnectCount: Int,
    var failureReason: String?,
    val idempotencyKey: String,
    val createdAt: Instant,
    var updatedAt: Instant,
    val seenSequences: MutableSet<Long>,
    val pendingFrames: MutableList<RemoteEncryptedFrame>,
    val cryptoEngine: RemoteCryptoEngine,
    val expiresAt: Instant? = null,
    val maxFrameSizeBytes: Long = 256L * 1024L,
)
