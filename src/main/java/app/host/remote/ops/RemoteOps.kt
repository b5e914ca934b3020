/*
 * Wraps RemoteSessionManager.sendFrame with one method per frame type, each supplying the frame
 * type and an idempotency key made of a prefix plus either a random UUID or caller data. The send
 * methods return the Result<Long> from sendFrame unchanged. sendSyncResponse and
 * processSyncRequest first look up the session and handle a missing one themselves, and
 * sendSyncResponse also stores the cursor on the session. closeSessionsForDevice passes each of a
 * device's sessions to closeSession.
 */
package app.host.remote.ops

import app.host.remote.session.RemoteSessionManager
import app.host.remote.transport.RemoteHostTransport
import app.shared.domain.RemoteFrameType
import app.shared.domain.RemoteTransportHandle
import kotlinx.datetime.Clock
import java.util.UUID

/** High-level operations for sending frames through the session manager. */
class RemoteOps(
    private val sessionManager: RemoteSessionManager,
    private val clock: Clock = kotlinx.datetime.Clock.System,
) {
    /**
     * The key is a fresh random "evt-" UUID on every call, so two calls never share a key, even
     * for the same payload.
     */
    suspend fun sendRealtimeEvent(
        sessionId: String,
        transport: RemoteHostTransport,
        handle: RemoteTransportHandle,
        eventPayload: ByteArray,
        correlationId: String? = null,
    ): Result<Long> =
        sessionManager.sendFrame(
            sessionId, transport, handle,
            payload = eventPayload,
            frameType = RemoteFrameType.REALTIME_EVENT,
            correlationId = correlationId,
            idempotencyKey = "evt-${UUID.randomUUID()}",
        )

    /**
     * Callers can pass their own idempotencyKey to reuse it across resends; otherwise each call
     * gets a new random "cmd-" key.
     */
    suspend fun sendCommand(
        sessionId: String,
        transport: RemoteHostTransport,
        handle: RemoteTransportHandle,
        commandPayload: ByteArray,
        correlationId: String? = null,
        idempotencyKey: String = "cmd-${UUID.randomUUID()}",
    ): Result<Long> =
        sessionManager.sendFrame(
            sessionId, transport, handle,
            payload = commandPayload,
            frameType = RemoteFrameType.COMMAND,
            correlationId = correlationId,
            idempotencyKey = idempotencyKey,
        )

    /**
     * Each call builds a new random "appr-" key and sends the payload as an APPROVAL frame.
     */
    suspend fun sendApprovalRequest(
        sessionId: String,
        transport: RemoteHostTransport,
        handle: RemoteTransportHandle,
        approvalPayload: ByteArray,
        biometricRequired: Boolean = true,
        correlationId: String? = null,
        expirySeconds: Long = 300,
    ): Result<Long> =
        sessionManager.sendFrame(
            sessionId, transport, handle,
            payload = approvalPayload,
            frameType = RemoteFrameType.APPROVAL,
            correlationId = correlationId,
            idempotencyKey = "appr-${UUID.randomUUID()}",
        )

    /**
     * The key comes only from sequence and hash, so chunk 3 with hash "ab12" always yields
     * "atch-3-ab12", the same on every resend.
     */
    suspend fun sendAttachmentChunk(
        sessionId: String,
        transport: RemoteHostTransport,
        handle: RemoteTransportHandle,
        chunkPayload: ByteArray,
        chunkSequence: Long,
        contentHash: String,
        correlationId: String? = null,
    ): Result<Long> =
        sessionManager.sendFrame(
            sessionId, transport, handle,
            payload = chunkPayload,
            frameType = RemoteFrameType.ATTACHMENT_CHUNK,
            correlationId = correlationId,
            idempotencyKey = "atch-$chunkSequence-$contentHash",
        )

    suspend fun sendSyncResponse(
        sessionId: String,
        transport: RemoteHostTransport,
        handle: RemoteTransportHandle,
        syncPayload: ByteArray,
        cursor: String,
        correlationId: String? = null,
    ): Result<Long> {
        // With no session, this returns a failure without sending and without touching any cursor.
        val session = sessionManager.getSession(sessionId) ?: return Result.failure(IllegalStateException("session not found"))
        // The cursor is stored before the send, so it is updated whatever sendFrame then returns.
        session.syncCursor = cursor
        // The key "sync-<cursor>" repeats whenever the same cursor is sent again.
        return sessionManager.sendFrame(
            sessionId, transport, handle,
            payload = syncPayload,
            frameType = RemoteFrameType.SYNC_RESPONSE,
            correlationId = correlationId,
            idempotencyKey = "sync-$cursor",
        )
    }

    /** Answers a sync request; currently returns no changes and keeps the cursor. */
    fun processSyncRequest(
        sessionId: String,
        cursor: String,
        devicePermissions: DeviceSyncPermissions,
    ): SyncResult {
        // A missing session gives back the caller's cursor with an error message instead of
        // throwing.
        val session = sessionManager.getSession(sessionId) ?: return SyncResult(emptyList(), cursor, "session not found")

        return SyncResult(
            changes = emptyList(),
            newCursor = cursor,
            errorMessage = null,
        )
    }

    /** Close all sessions for a device. */
    suspend fun closeSessionsForDevice(deviceId: String) {
        // Sessions are closed one at a time, and an exception from one close stops the remaining
        // ones.
        sessionManager.sessionsForDevice(deviceId).forEach {
            sessionManager.closeSession(it.sessionId)
        }
    }
}
