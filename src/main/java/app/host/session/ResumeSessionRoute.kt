/*
 * Resumes a session named by the id path parameter for a fixed user.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.resumeSession(sessionService: SessionService) {
    val id = call.parameters["id"] ?: return call.respond(
        HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"),
    )
    // A failure keeps the service's code and message in the body, and statusCodeFor picks the HTTP
    // status from that code.
    when (val r = sessionService.resume(id, "local-user")) {
        is SessionService.Result.Ok -> call.respond(r.value)
        is SessionService.Result.Failure -> call.respond(statusCodeFor(r.code), ErrorResponse(r.code, r.message))
    }
}
