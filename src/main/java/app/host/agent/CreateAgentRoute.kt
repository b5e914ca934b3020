/*
 * Rejects blank fields before calling AgentService, so validation failures never reach the
 * service. It turns both service rejection types into the same status-and-body response.
 */
package app.host.agent

import app.host.persistence.AgentActionRejectedException
import app.shared.contracts.http.CreateAgentRequest
import app.shared.contracts.http.CreateAgentResponse
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

// Validates the create request, then creates the agent and responds with its id.
// Rejections from the service are mapped to an error response with the failure code.
suspend fun RoutingContext.createAgentRoute(service: AgentService) {
    val req = call.receive<CreateAgentRequest>()
    // The idempotency key is checked first, so a request with both fields blank reports only the
    // key. isBlank also rejects values that are only whitespace.
    if (req.idempotencyKey.isBlank()) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "idempotencyKey is required"))
        return
    }
    if (req.name.isBlank()) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "name is required"))
        return
    }
    try {
        val created = service.create(req)
        call.respond(CreateAgentResponse(created.id))
    } catch (failure: AgentActionRejectedException) {
        // requireNotNull throws if the rejection carries no message, and that exception is not
        // caught here.
        call.respond(
            modelAssignmentFailureStatus(failure.code),
            ErrorResponse(failure.code, requireNotNull(failure.message)),
        )
    } catch (failure: AgentService.ModelAssignmentRejectedException) {
        // The status comes from the same mapping as the other rejection, so both exception types
        // are treated alike by code.
        call.respond(
            modelAssignmentFailureStatus(failure.code),
            ErrorResponse(failure.code, requireNotNull(failure.message)),
        )
    }
}
