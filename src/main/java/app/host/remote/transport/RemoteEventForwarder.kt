/*
 * Pushes every event from the realtime broadcaster to each remote session that is ACTIVE or
 * DEGRADED, encrypted separately for each session. start subscribes forward to the broadcaster,
 * and stop unsubscribes and cancels all pending sends. forward serialises the envelope once, then
 * launches one coroutine per session that passes a block to authorise. That block encrypts the
 * payload with the session's crypto engine and hands it to forwardFrame, which wraps it in a relay
 * body for sendToDevice.
 */
package app.host.remote.transport

import app.host.conversation.RealtimeBroadcaster
import app.host.remote.session.RemoteSessionContext
import app.host.remote.session.RemoteSessionManager
import app.shared.contracts.events.EventEnvelope
import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteFrameType
import app.shared.domain.RemoteSessionState
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * Forwards realtime lifecycle events to active remote sessions.
 *
 * Events are encrypted per session. Delivery is fire-and-forget; when a frame cannot be delivered the client
 * must resynchronise from durable history.
 */
public class RemoteEventForwarder(
    private val broadcaster: RealtimeBroadcaster,
    private val sessionManager: RemoteSessionManager,
    private val sendToDevice: suspend (RelayOperationClient.SendFrameBody) -> Boolean,
    private val hostId: String,
    private val authorise: suspend (RemoteSessionContext, EventEnvelope, suspend () -> Unit) -> Unit,
) {
    private val json = Json { encodeDefaults = true; classDiscriminator = "kind" }
    private val logger = LoggerFactory.getLogger(RemoteEventForwarder::class.java)
    /**
     * SupervisorJob keeps one session's failed send from cancelling the others, and the handler
     * logs only the exception's class name.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.IO +
            CoroutineExceptionHandler { _, throwable ->
                logger.warn("Remote realtime forwarding failed ({})", throwable.javaClass.simpleName)
            },
    )
    /**
     * Non-null exactly while subscribed, so start and stop can check it.
     */
    private var subscription: AutoCloseable? = null

    public fun start() {
        // A second call does nothing, so the broadcaster never gets two listeners.
        if (subscription != null) return
        subscription = broadcaster.addListener { envelope -> forward(envelope) }
    }

    public fun stop() {
        subscription?.close()
        subscription = null
        // Cancelling also stops coroutines still waiting on authorise or delivery.
        scope.cancel("RemoteEventForwarder stop")
    }

    private fun forward(envelope: EventEnvelope) {
        // For example, with one ACTIVE, one DEGRADED and one session in another state, two
        // coroutines are launched.
        val activeSessions = sessionManager.allSessions().filter {
            it.state == RemoteSessionState.ACTIVE || it.state == RemoteSessionState.DEGRADED
        }
        if (activeSessions.isEmpty()) return
        // The envelope is encoded once, and the same bytes are encrypted separately for each
        // session.
        val payload = json.encodeToString(EventEnvelope.serializer(), envelope).encodeToByteArray()
        activeSessions.forEach { session ->
            scope.launch {
                // Encryption and sending happen only inside the block, so nothing is sent unless
                // authorise invokes it.
                authorise(session, envelope) {
                    val frame = session.cryptoEngine.encrypt(payload, RemoteFrameType.REALTIME_EVENT, null, null)
                    forwardFrame(frame)
                }
            }
        }
    }

    private suspend fun forwardFrame(frame: RemoteEncryptedFrame) {
        // The whole encrypted frame is JSON-encoded as the body, and its header fields are copied
        // beside it.
        val delivered = sendToDevice(
            RelayOperationClient.SendFrameBody(
                sessionId = frame.sessionId,
                sourceId = hostId,
                sourceRole = "HOST",
                destinationId = frame.destinationId,
                destinationRole = "DEVICE",
                frameType = frame.frameType.name,
                sequence = frame.sequence,
                encryptedFrame = json.encodeToString(RemoteEncryptedFrame.serializer(), frame).encodeToByteArray(),
                correlationId = frame.correlationId,
                idempotencyKey = frame.idempotencyKey,
                expiry = frame.expiry,
            ),
        )
        // A failed send is only logged and is never retried.
        if (!delivered) {
            logger.warn("Remote realtime frame delivery failed; the client must resynchronise from durable history")
        }
    }
}
