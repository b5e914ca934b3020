package app.host.conversation

import app.shared.contracts.events.EventEnvelope
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * Fans realtime events out to the registered websocket connections and in-process listeners.
 * [broadcast] never blocks: each connection has its own bounded outbox drained in order by one
 * coroutine, and a connection that falls [OUTBOX_CAPACITY] frames behind is dropped.
 */
class RealtimeBroadcaster {
    private class Connection(
        val session: WebSocketSession,
        val accessAllowed: () -> Boolean,
        val outbox: Channel<String>,
    ) {
        var sender: Job? = null
    }

    private val logger = LoggerFactory.getLogger(RealtimeBroadcaster::class.java)
    /**
     * Polymorphic payloads carry their type tag under "kind".
     */
    private val json = Json { encodeDefaults = true; classDiscriminator = "kind" }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val connections = ConcurrentHashMap<String, Connection>()
    private val listeners = CopyOnWriteArrayList<(EventEnvelope) -> Unit>()

    /** Adds a websocket; [accessAllowed] is checked before every frame sent to it. */
    fun register(connectionId: String, session: WebSocketSession, accessAllowed: () -> Boolean = { true }) {
        val connection = Connection(session, accessAllowed, Channel(OUTBOX_CAPACITY))
        // Re-registering an id closes the previous outbox, which ends its sender loop. The
        // previous socket is not closed here.
        connections.put(connectionId, connection)?.outbox?.close()
        connection.sender = scope.launch {
            for (frame in connection.outbox) {
                // Access is checked per frame, so revoked access closes the socket at the next
                // event, not at once.
                if (!connection.accessAllowed()) {
                    drop(connectionId, connection, CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Account verification required"))
                    break
                }
                try {
                    connection.session.send(Frame.Text(frame))
                } catch (failure: Exception) {
                    // A closed or broken socket is removed; the route's finally block unregisters it as well.
                    connections.remove(connectionId, connection)
                    break
                }
            }
        }
    }

    fun unregister(connectionId: String) {
        connections.remove(connectionId)?.let { it.outbox.close(); it.sender?.cancel() }
    }

    /** Subscribes an in-process listener; closing the handle unsubscribes it. */
    fun addListener(listener: (EventEnvelope) -> Unit): AutoCloseable {
        listeners += listener
        return AutoCloseable { listeners.remove(listener) }
    }

    fun broadcast(event: EventEnvelope) {
        val frame = json.encodeToString(EventEnvelope.serializer(), event)
        // trySend never suspends. A full or closed outbox fails and the connection is dropped.
        connections.forEach { (id, connection) ->
            if (connection.outbox.trySend(frame).isFailure) {
                drop(id, connection, CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "Realtime client fell behind"))
            }
        }
        // Listeners run synchronously on the broadcasting thread. A failing listener is logged and
        // the rest still run.
        listeners.forEach { listener ->
            try {
                listener(event)
            } catch (failure: Exception) {
                logger.warn("Realtime listener failed ({})", failure.javaClass.simpleName)
            }
        }
    }

    private fun drop(connectionId: String, connection: Connection, reason: CloseReason) {
        // The two-argument remove makes drop act once, and never on a newer connection registered
        // under the same id.
        if (!connections.remove(connectionId, connection)) return
        connection.outbox.close()
        // close suspends, so it runs in its own coroutine. Its failure is ignored.
        scope.launch { runCatching { connection.session.close(reason) } }
    }

    private companion object {
        const val OUTBOX_CAPACITY = 512
    }
}
