/*
 * Keeps an in-memory registry of remote sessions, keyed by session id, where each entry holds its
 * own crypto engine, lifecycle state and queue of pending frames. A session is created either
 * under a random id with its key derived at once, or under a caller-chosen id for a handshake
 * whose keys arrive later through installSessionKeys. Every lookup goes through getSession, which
 * expires sessions past expiresAt as they are looked up, so each public operation and listing sees
 * expiry applied. State changes pass through transition, and sendFrame works only once a session
 * has reached ACTIVE or DEGRADED. Closing tears down the crypto engine and drops the entry.
 */
package app.host.remote.session

import app.host.remote.crypto.RemoteCryptoEngine
import app.host.remote.crypto.RemoteCryptoError
import app.host.remote.crypto.RemoteSessionKeySet
import app.host.remote.persistence.RemoteRegistrationRepository
import app.host.remote.transport.RemoteHostTransport
import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteFrameType
import app.shared.domain.RemoteSessionState
import app.shared.domain.RemoteTransportHandle
import app.shared.domain.RemoteTransportMode
import app.shared.domain.statemachine.RemoteSessionEvent
import app.shared.domain.statemachine.RemoteSessionLifecycle
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class RemoteSessionManager(
    private val repo: RemoteRegistrationRepository,
    private val clock: Clock = Clock.System
) {
    /**
     * Writing a session under an id that is already present replaces the earlier entry in this
     * map.
     */
    private val sessions = ConcurrentHashMap<String, RemoteSessionContext>()

    fun createSession(hostId: String, deviceId: String, transportMode: RemoteTransportMode): RemoteSessionContext {
        // The id is "rs-" plus a random UUID, and the engine derives its session key before the
        // context is built.
        val sessionId = "rs-${UUID.randomUUID()}"
        return createSessionWithId(sessionId, hostId, deviceId, transportMode, deriveKey = true)
    }

    /**
     * No key is derived here, so frames cannot be protected until installSessionKeys supplies a
     * key set. The default size limit is 256 * 1024 = 262144 bytes.
     */
    fun createSessionForHandshake(
        sessionId: String,
        hostId: String,
        deviceId: String,
        transportMode: RemoteTransportMode,
        expiresAt: Instant? = null,
        maxFrameSizeBytes: Long = 256 * 1024L
    ): RemoteSessionContext {
        return createSessionWithId(sessionId, hostId, deviceId, transportMode, deriveKey = false, expiresAt = expiresAt, maxFrameSizeBytes = maxFrameSizeBytes)
    }

    private fun createSessionWithId(
        sessionId: String,
        hostId: String,
        deviceId: String,
        transportMode: RemoteTransportMode,
        deriveKey: Boolean,
        expiresAt: Instant? = null,
        maxFrameSizeBytes: Long = 256 * 1024L
    ): RemoteSessionContext {
        // One instant fills both timestamp slots, so a new session's creation and update times are
        // equal.
        val now = clock.now()
        val crypto = RemoteCryptoEngine(sessionId, hostId, deviceId)
        if (deriveKey) crypto.deriveSessionKey()

        // The arguments are positional, so their order must match RemoteSessionContext's
        // constructor. The "ik-" UUID becomes the session-wide idempotency key that sendFrame
        // falls back on.
        val ctx = RemoteSessionContext(
            sessionId,
            hostId,
            deviceId,
            transportMode,
            RemoteSessionState.CONFIGURING,
            "NEGOTIATING",
            "CURRENT",
            0L,
            null,
            "UNKNOWN",
            0,
            0,
            null,
            "ik-${UUID.randomUUID()}",
            now,
            now,
            mutableSetOf(),
            mutableListOf(),
            crypto,
            expiresAt,
            maxFrameSizeBytes
        )
        sessions[sessionId] = ctx
        return ctx
    }

    fun transition(sessionId: String, event: RemoteSessionEvent): Result<RemoteSessionState> {
        // Because the lookup goes through getSession, an expired session reports "session not
        // found" rather than an illegal transition.
        val ctx = getSession(sessionId) ?: return Result.failure(IllegalStateException("session not found"))
        val current = ctx.state
        // The event must pass two checks: the lifecycle must allow it, and mapTransition must
        // yield a target. If either check fails, the state and updatedAt stay unchanged. For
        // example, AUTHENTICATING + AUTHENTICATION_COMPLETE, when allowed, becomes ACTIVE.
        if (!RemoteSessionLifecycle.canTransition(current, event)) {
            return Result.failure(IllegalStateException("illegal transition: $current + $event"))
        }
        val next = mapTransition(current, event)
            ?: return Result.failure(IllegalStateException("no target state for: $current + $event"))
        ctx.state = next
        ctx.updatedAt = clock.now()
        return Result.success(next)
    }

    suspend fun sendFrame(
        sessionId: String,
        transport: RemoteHostTransport,
        handle: RemoteTransportHandle,
        payload: ByteArray,
        frameType: RemoteFrameType,
        correlationId: String? = null,
        idempotencyKey: String? = null
    ): Result<Long> {
        val ctx = getSession(sessionId) ?: return Result.failure(IllegalStateException("session not found"))
        // Any other state, such as CONFIGURING, fails before anything is encrypted or queued.
        if (ctx.state != RemoteSessionState.ACTIVE && ctx.state != RemoteSessionState.DEGRADED) {
            return Result.failure(IllegalStateException("session not active: ${ctx.state}"))
        }
        val crypto = ctx.cryptoEngine
        // A per-call key wins; otherwise every send shares the one key created with the session.
        val key = idempotencyKey ?: ctx.idempotencyKey
        val frame = crypto.encrypt(payload, frameType, correlationId, key)
        // The frame is queued before sending and dequeued once the send succeeds; a failed frame
        // stays queued until switchTransport or teardown clears it.
        ctx.pendingFrames.add(frame)
        val result = transport.send(handle, frame)
        // The frame is removed by equality with the queued instance, and the transport's Result is
        // passed back unchanged.
        if (result.isSuccess) ctx.pendingFrames.remove(frame)
        return result
    }

    fun receiveFrame(sessionId: String, frame: RemoteEncryptedFrame): Result<ByteArray> {
        // No lifecycle state is checked, so a stored, unexpired session can decrypt in any state.
        val ctx = getSession(sessionId) ?: return Result.failure(IllegalStateException("session not found"))
        // The host receives only its device's frames; one of its own frames sent back is refused.
        if (frame.sourceId != ctx.deviceId) return Result.failure(RemoteCryptoError("Frame binding mismatch (host/device/session)"))
        val crypto = ctx.cryptoEngine
        return crypto.decrypt(frame)
    }

    suspend fun switchTransport(sessionId: String, newMode: RemoteTransportMode): Result<Unit> {
        val ctx = getSession(sessionId) ?: return Result.failure(IllegalStateException("session not found"))
        // Asking for the current mode is a no-op and keeps any queued frames.
        if (ctx.transportMode == newMode) return Result.success(Unit)
        // Queued frames are discarded rather than resent on the new transport.
        ctx.pendingFrames.clear()
        ctx.transportMode = newMode
        ctx.updatedAt = clock.now()
        return Result.success(Unit)
    }

    suspend fun closeSession(sessionId: String): Result<Unit> {
        // This reads the map directly, so it finds an entry even past expiry. The result of
        // transition is not checked, so teardown and removal go ahead whether or not CLOSE is
        // allowed from the current state.
        val ctx = sessions[sessionId] ?: return Result.failure(IllegalStateException("session not found"))
        transition(sessionId, RemoteSessionEvent.CLOSE)
        ctx.cryptoEngine.closeSession()
        sessions.remove(sessionId)
        return Result.success(Unit)
    }

    fun installSessionKeys(sessionId: String, keySet: RemoteSessionKeySet): Result<Unit> {
        val ctx = getSession(sessionId) ?: return Result.failure(IllegalStateException("session not found"))
        // Only the crypto engine and the two status strings change here. The lifecycle state still
        // has to be advanced through transition.
        ctx.cryptoEngine.installKeySet(keySet)
        ctx.encryptionState = "AUTHENTICATED"
        ctx.keyRotationState = "CURRENT"
        ctx.updatedAt = clock.now()
        return Result.success(Unit)
    }

    fun rotateKeys(sessionId: String): Result<Any> {
        val ctx = getSession(sessionId) ?: return Result.failure(IllegalStateException("session not found"))
        // The rotated key material is returned as Any, and no status field or timestamp on the
        // context is updated.
        val newKeys = ctx.cryptoEngine.rotateKey()
        return Result.success(newKeys)
    }

    // Expired sessions are torn down and dropped on lookup.
    fun getSession(sessionId: String): RemoteSessionContext? {
        val ctx = sessions[sessionId] ?: return null
        val expiresAt = ctx.expiresAt
        // The comparison is >=, so a session counts as expired at exactly its expiresAt instant.
        if (expiresAt != null && clock.now() >= expiresAt) {
            ctx.state = RemoteSessionState.EXPIRED
            ctx.cryptoEngine.closeSession()
            ctx.pendingFrames.clear()
            // The two-argument remove deletes the entry only if it still maps to this context, so
            // a session stored again under the same id in the meantime is kept.
            sessions.remove(sessionId, ctx)
            return null
        }
        return ctx
    }

    fun sessionsForDevice(deviceId: String): List<RemoteSessionContext> =
        allSessions().filter { it.deviceId == deviceId }

    fun sessionsForHost(hostId: String): List<RemoteSessionContext> =
        allSessions().filter { it.hostId == hostId }

    fun allSessions(): List<RemoteSessionContext> =
        sessions.keys.mapNotNull { getSession(it) }

    /**
     * Counting performs a full expiry sweep, so it can shrink the map.
     */
    fun sessionCount(): Int = allSessions().size

    suspend fun closeAllSessions() {
        // The keys are copied first so that closeSession's removals cannot disturb the iteration.
        val ids = sessions.keys.toList()
        for (id in ids) closeSession(id)
    }

    suspend fun closeSessionsForDevice(deviceId: String) {
        // Raw values are filtered here, so expired entries not yet swept are included and are
        // still torn down by closeSession.
        val ids = sessions.values.filter { it.deviceId == deviceId }.map { it.sessionId }
        for (id in ids) closeSession(id)
    }
}

/**
 * Maps an event to the state it leads to. WAIT_FOR_PEER only applies once the relay is connected;
 * otherwise no target state is returned.
 */
private fun mapTransition(currentState: RemoteSessionState, event: RemoteSessionEvent): RemoteSessionState? {
    // Several events share a target: ENABLE and BEGIN_CONFIGURE both give CONFIGURING, while
    // RECOVER, RESUME and AUTHENTICATION_COMPLETE all give ACTIVE. Only WAIT_FOR_PEER looks at the
    // current state.
    return when (event) {
        RemoteSessionEvent.ENABLE -> RemoteSessionState.CONFIGURING
        RemoteSessionEvent.BEGIN_CONFIGURE -> RemoteSessionState.CONFIGURING
        RemoteSessionEvent.BEGIN_RELAY_CONNECT -> RemoteSessionState.CONNECTING_RELAY
        RemoteSessionEvent.RELAY_CONNECTED -> RemoteSessionState.RELAY_CONNECTED
        RemoteSessionEvent.WAIT_FOR_PEER -> {
            if (currentState == RemoteSessionState.RELAY_CONNECTED) {
                RemoteSessionState.WAITING_FOR_DEVICE
            } else null
        }
        RemoteSessionEvent.PEER_PRESENT -> RemoteSessionState.NEGOTIATING
        RemoteSessionEvent.BEGIN_NEGOTIATE -> RemoteSessionState.NEGOTIATING
        RemoteSessionEvent.NEGOTIATION_COMPLETE -> RemoteSessionState.AUTHENTICATING
        RemoteSessionEvent.BEGIN_AUTHENTICATE -> RemoteSessionState.AUTHENTICATING
        RemoteSessionEvent.AUTHENTICATION_COMPLETE -> RemoteSessionState.ACTIVE
        RemoteSessionEvent.DEGRADE -> RemoteSessionState.DEGRADED
        RemoteSessionEvent.RECOVER -> RemoteSessionState.ACTIVE
        RemoteSessionEvent.RECONNECT -> RemoteSessionState.RECONNECTING
        RemoteSessionEvent.SUSPEND -> RemoteSessionState.SUSPENDED
        RemoteSessionEvent.RESUME -> RemoteSessionState.ACTIVE
        RemoteSessionEvent.REVOKE -> RemoteSessionState.REVOKED
        RemoteSessionEvent.EXPIRE -> RemoteSessionState.EXPIRED
        RemoteSessionEvent.DETECT_INCOMPATIBLE -> RemoteSessionState.INCOMPATIBLE
        RemoteSessionEvent.FAIL -> RemoteSessionState.FAILED
        RemoteSessionEvent.CLOSE -> RemoteSessionState.CLOSED
    }
}
