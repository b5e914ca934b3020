/*
 * Opens the realtime WebSocket, expects SESSION_ACTIVATED first, then triggers a compaction
 * request. It then waits for the matching COMPACTION_REQUESTED event.
 */
package app.host

import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

class RealtimeRoutesTest {
    @Test
    fun `a realtime client is activated first and then receives a host event`() = hostApp {
        // A second client with the WebSockets plugin. It also sends the POST below, with the gate
        // opened by hostApp.
        val ws = createClient { install(WebSockets) }
        val target = unique("conv")
        ws.webSocket("/api/realtime") {
            suspend fun next() = Json.parseToJsonElement((incoming.receive() as Frame.Text).readText())
            // The first frame must be the activation; any other type fails here.
            assertEquals("SESSION_ACTIVATED", next()["type"].text)
            ws.postJson("/api/compaction/request", """{"targetType":"CONVERSATION","targetId":"$target"}""")
            // Other events are skipped for up to 10 seconds. A non-text frame fails the cast in
            // next().
            val event = withTimeout(10_000) {
                var e = next()
                while (e["type"].text != "COMPACTION_REQUESTED") e = next()
                e
            }
            // The unique target id ties the event to this test's request.
            assertEquals(target, event["payload"]["targetId"].text)
        }
    }
}
