/*
 * Responds with every session the runtime lists, each converted with toDto.
 */
package app.host.remote

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.listSessions(runtime: RemoteRuntime) {
    call.respond(runtime.listSessions().map { it.toDto() })
}
