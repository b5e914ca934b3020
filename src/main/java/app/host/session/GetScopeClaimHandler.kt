/*
 * Returns one scope claim by its id route parameter, with a 400 or 404 error body when the id is
 * missing or unknown.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.getScopeClaim(scopeClaimService: ScopeClaimService) {
    // Returning here keeps find from running without an id.
    val id = call.parameters["id"] ?: return call.respond(
        HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required")
    )
    val claim = scopeClaimService.find(id)
        ?: return call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "claim not found"))
    call.respond(claim)
}
