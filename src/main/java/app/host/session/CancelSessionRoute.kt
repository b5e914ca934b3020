/*
 * Cancels a session named by the id path parameter and replies with the service result or an error
 * body.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.cancelSession(sessionService: SessionService) {
    val id = call.parameters["id"] ?: return call.respond(
        HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"),
    )
    // A missing reason query parameter falls back to a fixed text, while an empty one is passed on
    // as is.
    val reason = call.request.queryParameters["reason"] ?: "cancelled by user"
    when (val r = sessionService.cancel(id, "local-user", reason)) {
        is SessionService.Result.Ok -> call.respond(r.value)
        is SessionService.Result.Failure -> call.respond(statusCodeFor(r.code), ErrorResponse(r.code, r.message))
    }
}
