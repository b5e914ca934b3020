/*
 * Responds with the runtime's trusted-device list as-is, with no filtering here.
 */
package app.host.remote

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.handleTrustedDevices(runtime: RemoteRuntime) {
    call.respond(runtime.listTrustedDevices())
}
