/*
 * Looks up one worktree by the id path parameter and returns it as is, or sends 400 VALIDATION
 * without an id and 404 NOT_FOUND when WorktreeService.find yields null.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class WorktreeGetHandler(private val worktreeService: WorktreeService) {
    suspend fun handle(context: RoutingContext) {
        val id = context.call.parameters["id"]
            ?: return context.call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"))
        // A null result means no worktree with that id.
        val wt = worktreeService.find(id)
            ?: return context.call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "worktree not found"))
        context.call.respond(wt)
    }
}
