/*
 * Handles an HTTP request to recheck the dirty state of the worktree named by the route's id,
 * returning the service's value or an error body.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.refreshWorktree(worktreeService: WorktreeService) {
    val id = call.parameters["id"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    // Only the id is passed here, while archive and remove also pass "local-user".
    when (val r = worktreeService.refreshDirtyState(id)) {
        is WorktreeService.Result.Ok -> call.respond(r.value)
        is WorktreeService.Result.Failure -> {
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
