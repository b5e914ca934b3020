/*
 * Replies with whatever the runtime's status() call returns.
 */
package app.host.remote

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.respondRemoteStatus(runtime: RemoteRuntime) {
    call.respond(runtime.status())
}
