package app.host.remote.ops

import app.host.remote.crypto.RemoteCryptoEngine
import app.host.remote.session.RemoteSessionContext
import app.host.remote.session.RemoteSessionManager
import app.shared.contracts.http.RemoteOperationErrorCode
import app.shared.contracts.http.RemoteOperationRequestDto
import app.shared.contracts.http.RemoteOperationResponseDto
import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteFrameType
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Transport adapter that bridges [RemoteSessionManager] (low-level crypto frames) with
 * [RemoteOperationDispatcher] (typed ops).
 */
class RemoteOperationChannel(
    private val sessionManager: RemoteSessionManager,
    private val dispatcher: RemoteOperationDispatcher,
    private val clock: Clock = Clock.System,
) {
    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        // Must match the discriminator the client uses, or polymorphic payloads fail to decode and
        // the frame is silently dropped.
        classDiscriminator = "kind"
    }

    /**
     * Decrypt [frame], parse JSON, dispatch, and return an encrypted response frame (or null
     * if the frame is not a command or decoding/auth failed).
     *
     * A request whose {session,device} does not match the authenticated session is denied. When
     * [allowLegacyOperations] is false, requests with a protocol version other than 2 are denied too.
     */
    suspend fun handleInboundFrame(
        sessionId: String,
        frame: RemoteEncryptedFrame,
        allowLegacyOperations: Boolean = true,
    ): RemoteEncryptedFrame? {
        if (frame.frameType != RemoteFrameType.COMMAND) return null

        // A failed decrypt or replay rejection yields no reply at all, so an unauthenticated peer
        // gets nothing back to probe.
        val plaintext = sessionManager.receiveFrame(sessionId, frame).getOrNull() ?: return null
        val request = runCatching {
            json.decodeFromString(RemoteOperationRequestDto.serializer(), plaintext.decodeToString())
        }.getOrNull() ?: return null

        // Cross-check request identifiers against the authenticated session context.
        val context = sessionManager.getSession(sessionId) ?: return null
        if (
            request.sessionId != context.sessionId ||
            request.deviceId != context.deviceId ||
            !allowLegacyOperations && request.protocolVersion != 2
        ) {
            val denied = RemoteOperationResponseDto(
                protocolVersion = request.protocolVersion,
                operationId = request.operationId,
                idempotencyKey = request.idempotencyKey,
                status = 403,
                errorCode = RemoteOperationErrorCode.PERMISSION_DENIED,
                correlationId = request.correlationId,
                completedAt = clock.now(),
            )
            // Denials are still encrypted and returned so the client can match them by operationId
            // and correlationId instead of timing out.
            return encryptResponse(sessionId, frame, request, denied)
        }

        val response = dispatcher.dispatch(req = request, transportSession = context)
        return dispatcher.deliverResponse(request = request, session = context, response = response) {
            // Only encrypt if the session still uses the same crypto engine as when the request arrived.
            val current = sessionManager.getSession(sessionId) ?: return@deliverResponse null
            // Identity check (!==), not equality: a rekeyed or replaced session gets a new engine,
            // and a reply sealed under it would not match the keys the request was sent with, so
            // the reply is dropped.
            if (current.cryptoEngine !== context.cryptoEngine) return@deliverResponse null
            encryptResponse(sessionId, inbound = frame, request = request, response = response)
        }
    }

    private fun encryptResponse(
        sessionId: String,
        inbound: RemoteEncryptedFrame,
        request: RemoteOperationRequestDto,
        response: RemoteOperationResponseDto,
    ): RemoteEncryptedFrame? {
        // Re-read at send time, because the session may have ended while the operation ran; no
        // session means no reply.
        val context = sessionManager.getSession(sessionId) ?: return null
        val body = json.encodeToString(RemoteOperationResponseDto.serializer(), response).encodeToByteArray()
        return runCatching {
            context.cryptoEngine.encrypt(
                plaintext = body,
                frameType = RemoteFrameType.COMMAND,
                correlationId = request.correlationId ?: inbound.correlationId,
                idempotencyKey = "resp-${request.idempotencyKey}",
            )
        }.getOrNull()
    }

    companion object {
        fun encodeRequest(json: Json, req: RemoteOperationRequestDto): ByteArray =
            json.encodeToString(RemoteOperationRequestDto.serializer(), req).encodeToByteArray()

        fun decodeResponse(json: Json, bytes: ByteArray): RemoteOperationResponseDto? =
            runCatching { json.decodeFromString(RemoteOperationResponseDto.serializer(), bytes.decodeToString()) }.getOrNull()
    }
}
