/*
 * Validates the path id, answering 400 with a VALIDATION ErrorResponse when it is absent, then
 * responds with the service's worktree list for that session.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** GET handler that lists the worktrees of a session. */
suspend fun RoutingContext.listWorktrees(worktreeService: WorktreeService) {
    val id = call.parameters["id"]
        ?: run { call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required")); return }
    // Unlike getSession, there is no not-found branch here, so the service's result is sent as is.
    call.respond(worktreeService.listForSession(id))
}
