/*
 * Handles a cancel request for one conflict resolution: it reads the "id" path parameter, asks
 * ConflictResolutionService to cancel it, and answers with the resulting ConflictResolutionDto or
 * an ErrorResponse.
 */
package app.host.session

import app.shared.contracts.http.ConflictResolutionDto
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

@Suppress("unused")
suspend fun RoutingContext.cancelConflict(conflictResolutionService: ConflictResolutionService) {
    val id = call.parameters["id"]
    // A missing id gets a 400 VALIDATION error, and the service is not called.
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    when (val r = conflictResolutionService.cancel(id)) {
        is ConflictResolutionService.Result.Ok -> call.respond<ConflictResolutionDto>(r.value)
        is ConflictResolutionService.Result.Failure -> {
            // The status is set before respond because respond sends the response. statusCodeFor
            // maps the failure code to that status.
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
