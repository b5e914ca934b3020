/*
 * Handles an acquire request: it decodes the body, passes it to the service, and turns the
 * service's result into the HTTP reply.
 */
package app.host.session

import app.shared.contracts.http.CreateScopeClaimRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.acquireScopeClaim(scopeClaimService: ScopeClaimService) {
    val req = call.receive<CreateScopeClaimRequest>()
    // A failure's code sets both the HTTP status, through statusCodeFor, and the error body.
    when (val r = scopeClaimService.acquire(req)) {
        is ScopeClaimService.Result.Ok -> call.respond(r.value)
        is ScopeClaimService.Result.Failure ->
            call.respond(statusCodeFor(r.code), ErrorResponse(r.code, r.message))
    }
}
