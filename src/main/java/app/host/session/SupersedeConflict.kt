/*
 * Handles a supersede request for one conflict resolution: it reads the "id" path parameter, asks
 * ConflictResolutionService to supersede it, and answers with the resulting ConflictResolutionDto
 * or an ErrorResponse.
 */
package app.host.session

import app.shared.contracts.http.ConflictResolutionDto
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

@Suppress("unused")
suspend fun RoutingContext.supersedeConflict(conflictResolutionService: ConflictResolutionService) {
    val id = call.parameters["id"]
    // When no id is present, the handler answers 400 with a VALIDATION error and returns before
    // supersede runs.
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    when (val r = conflictResolutionService.supersede(id)) {
        is ConflictResolutionService.Result.Ok -> call.respond<ConflictResolutionDto>(r.value)
        is ConflictResolutionService.Result.Failure -> {
            // The status comes from statusCodeFor using the failure code, and it must be set
            // before respond sends the body.
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
