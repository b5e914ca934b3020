/*
 * Ktor handler that looks up one checkpoint by the "id" call parameter and answers 400 when it is
 * absent, 404 when find returns null, and otherwise the checkpoint.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.getCheckpoint(
    commitCheckpointService: CommitCheckpointService,
) {
    val id = call.parameters["id"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
        // Returning here ends the handler, so no second response is attempted on the same call.
        return
    }
    val cp = commitCheckpointService.find(id)
    if (cp == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse(code = "NOT_FOUND", message = "checkpoint not found"))
        return
    }
    call.respond(cp)
}
