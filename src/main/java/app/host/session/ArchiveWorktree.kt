/*
 * Handles an HTTP request to archive the worktree named by the route's id. It passes the fixed
 * string "local-user" to the service and returns its value or an error body.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.archiveWorktree(worktreeService: WorktreeService) {
    val id = call.parameters["id"]
    // A missing id ends the request here with 400 and a VALIDATION error, so the service never
    // sees a null id.
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    when (val r = worktreeService.archive(id, "local-user")) {
        is WorktreeService.Result.Ok -> call.respond(r.value)
        is WorktreeService.Result.Failure -> {
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
