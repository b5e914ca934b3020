package app.host.session

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** GET handler for a single session: 400 without an id, 404 ErrorResponse when unknown, else the summary. */
suspend fun RoutingContext.getSession(sessionService: SessionService) {
    // A missing id gets a 400 and return exits the handler, so no lookup runs and nothing responds
    // a second time.
    val id = call.parameters["id"]
        ?: run { call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required")); return }
    // A null result means no such session and maps to 404 below, with the same ErrorResponse shape
    // as the 400.
    val session = sessionService.find(id)
    if (session != null) call.respond(session)
    else call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "session not found"))
}
