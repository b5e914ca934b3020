/*
 * Turns remote access off, then responds with the runtime's resulting status.
 */
package app.host.remote

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.handleDisableRemote(runtime: RemoteRuntime) {
    runtime.disable()
    call.respond(runtime.status())
}
