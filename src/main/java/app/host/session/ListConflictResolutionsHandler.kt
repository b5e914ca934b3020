/*
 * Lists the conflict resolutions for the worktree named by the id route parameter, and answers 400
 * when that parameter is absent.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.listConflictResolutions(conflictResolutionService: ConflictResolutionService) {
    val id = call.parameters["id"] ?: return call.respond(
        HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required")
    )
    // An empty list is still sent with the default success status, not 404.
    call.respond(conflictResolutionService.listForWorktree(id))
}
