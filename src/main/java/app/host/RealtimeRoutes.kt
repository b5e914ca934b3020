/*
 * Serves a WebSocket endpoint that pushes server events to clients, gated by the optional account
 * coordinator. On connect it checks access once, registers the socket and its access check with
 * the broadcaster, and sends an activation envelope. A launched heartbeat loop re-checks access
 * every 15 seconds and sends heartbeat envelopes, while the read loop echoes text frames. When
 * access lapses, either loop closes the socket with a policy code, and the finally block cancels
 * the heartbeat and unregisters the connection.
 */
package app.host

import app.host.account.AccountAuthCoordinator
import app.host.account.AccountAuthStatus
import app.host.conversation.RealtimeBroadcaster
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import io.ktor.server.routing.Routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

fun Routing.realtimeRoutes(
    broadcaster: RealtimeBroadcaster,
    account: AccountAuthCoordinator?
) {
    webSocket("/api/realtime") {
        // Read once per connection. With a null account, generation stays null, and the
        // checkNotNull below is never reached.
        val generation = account?.currentApplicationSessionGeneration()
        val status = account?.applicationStatus()
        // Access lasts only while the application session captured at connect time is still current.
        val accessAllowed = {
            account == null ||
                account.isApplicationSessionCurrent(checkNotNull(generation))
        }
        // Rejection happens before registration, so a refused client is never handed to the
        // broadcaster.
        if (!accessAllowed() ||
            (account != null && status !is AccountAuthStatus.SignedIn)
        ) {
            close(
                CloseReason(
                    CloseReason.Codes.VIOLATED_POLICY,
                    "Account required"
                )
            )
            return@webSocket
        }
        val connectionId = "ws-${UUID.randomUUID()}"
        // The same access lambda goes to the broadcaster, so it holds the connect-time generation
        // rather than a fresh one.
        broadcaster.register(connectionId, this, accessAllowed)
        sendSerialized(
            EventEnvelope(
                type = EventType.SESSION_ACTIVATED,
                timestamp = Clock.System.now(),
                payload = EventPayload.MobileSyncApplied(
                    recipientMobileDeviceId = "self",
                    eligibleProfileIds = emptyList()
                )
            )
        )

        // Runs concurrently with the read loop in this session's scope. Sign-in status is re-read
        // on each tick, so a lapse is noticed up to 15 seconds late.
        val heartbeat = launch {
            while (true) {
                delay(15_000)
                if (!accessAllowed()) {
                    close(
                        CloseReason(
                            CloseReason.Codes.VIOLATED_POLICY,
                            "Account verification required"
                        )
                    )
                    break
                }
                if (
                    account != null &&
                    account.applicationStatus().let { it !is AccountAuthStatus.SignedIn }
                ) {
                    close(
                        CloseReason(
                            CloseReason.Codes.VIOLATED_POLICY,
                            "Account verification required"
                        )
                    )
                    break
                }
                sendSerialized(
                    EventEnvelope(
                        type = EventType.HEARTBEAT,
                        timestamp = Clock.System.now(),
                        payload = EventPayload.Heartbeat
                    )
                )
            }
        }

        try {
            for (frame in incoming) {
                // Access is checked only when a frame arrives, so an idle client relies on the
                // heartbeat for this check.
                if (!accessAllowed()) {
                    close(
                        CloseReason(
                            CloseReason.Codes.VIOLATED_POLICY,
                            "Account required"
                        )
                    )
                    break
                }
                // Text frames are echoed back to the client.
                if (frame is Frame.Text) {
                    send(Frame.Text(frame.readText()))
                }
            }
        } finally {
            // Runs on normal end, break or exception, so the heartbeat never outlives the
            // connection.
            heartbeat.cancel()
            broadcaster.unregister(connectionId)
        }
    }
}

private suspend fun DefaultWebSocketServerSession.sendSerialized(envelope: EventEnvelope) {
    send(Frame.Text(json.encodeToString(EventEnvelope.serializer(), envelope)))
}

/**
 * encodeDefaults writes properties that equal their defaults, and the payload's subtype goes under
 * "kind" instead of the default "type".
 */
private val json = Json {
    encodeDefaults = true
    classDiscriminator = "kind"
}
