/*
 * Completes a session named by the id path parameter for a fixed user and replies with the service
 * result.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.completeSession(sessionService: SessionService) {
    // Without an id, the route answers 400 VALIDATION and skips the service.
    val id = call.parameters["id"] ?: return call.respond(
        HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"),
    )
    when (val r = sessionService.complete(id, "local-user")) {
        is SessionService.Result.Ok -> call.respond(r.value)
        is SessionService.Result.Failure -> call.respond(statusCodeFor(r.code), ErrorResponse(r.code, r.message))
    }
}
