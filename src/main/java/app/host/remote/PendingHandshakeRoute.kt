/*
 * Replies with the runtime's pending handshake count, wrapped in HandshakePendingCount.
 */
package app.host.remote

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.respondPendingHandshakeCount(runtime: RemoteRuntime) {
    call.respond(HandshakePendingCount(runtime.pendingHandshakeCount()))
}
