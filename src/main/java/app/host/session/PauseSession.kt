/*
 * Pauses the session named by the path id: a missing id yields 400, otherwise the service's Result
 * becomes either the Ok value or an ErrorResponse.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** POST handler that pauses a session on behalf of the local user. */
suspend fun RoutingContext.pauseSession(sessionService: SessionService) {
    val id = call.parameters["id"]
        ?: run { call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required")); return }
    // Fixed string, so every pause is attributed to the same caller.
    val caller = "local-user"
    // A Failure's code both picks the HTTP status via statusCodeFor and fills the ErrorResponse
    // code.
    when (val r = sessionService.pause(id, caller)) {
        is SessionService.Result.Ok -> call.respond(r.value)
        is SessionService.Result.Failure ->
            call.respond(statusCodeFor(r.code), ErrorResponse(r.code, r.message))
    }
}
