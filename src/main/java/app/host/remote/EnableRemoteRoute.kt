/*
 * Enables remote access through a client-supplied relay endpoint, replying with the runtime's
 * success value or a 400 validation error.
 */
package app.host.remote

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.handleEnableRemote(runtime: RemoteRuntime) {
    val req = call.receive<EnableRemoteRequest>()
    runtime.enable(req.relayEndpoint)
        .onSuccess { call.respond(it) }
        .onFailure {
            // Setting the status first makes the error body go out as 400.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse(code = "VALIDATION", message = it.message ?: "enable failed"))
        }
}
