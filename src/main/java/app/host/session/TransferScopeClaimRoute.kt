/*
 * Transfers a scope claim from one agent run to another. Three required parameters are checked in
 * order, and the service result then becomes the response.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.transferScopeClaim(scopeClaimService: ScopeClaimService) {
    // Each check stops at the first missing value, so a request that lacks both id and
    // toAgentRunId reports only id.
    val id = call.parameters["id"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
        return
    }

    val toAgentRunId = call.request.queryParameters["toAgentRunId"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "toAgentRunId is required"))
        return
    }

    val byAgentRunId = call.request.queryParameters["byAgentRunId"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "byAgentRunId is required"))
        return
    }

    // Failure codes pass through statusCodeFor, while Ok sends the value with the default status.
    when (val r = scopeClaimService.transfer(id, toAgentRunId, byAgentRunId)) {
        is ScopeClaimService.Result.Ok -> call.respond(r.value)
        is ScopeClaimService.Result.Failure -> {
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(code = r.code, message = r.message))
        }
    }
}
