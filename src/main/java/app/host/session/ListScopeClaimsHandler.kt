/*
 * Lists the scope claims for the worktree named by the id route parameter, or answers 400 if it is
 * missing.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.listScopeClaims(scopeClaimService: ScopeClaimService) {
    val id = call.parameters["id"] ?: return call.respond(
        HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required")
    )
    // There is no 404 path here, so whatever listForWorktree returns is sent as is.
    call.respond(scopeClaimService.listForWorktree(id))
}
