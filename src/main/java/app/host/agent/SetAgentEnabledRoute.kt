/*
 * Handles an HTTP call that reads the agent id from the path and a SetAgentEnabledRequest body,
 * passes them to AgentService.setEnabled with enabled set to true, and answers with the profile, a
 * 404, or an error whose status comes from the rejection code.
 */
package app.host.agent

import app.host.persistence.AgentActionRejectedException
import app.shared.contracts.http.AgentProfileDto
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.SetAgentEnabledRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

@Suppress("ThrowsCount")
internal suspend fun RoutingContext.setAgentEnabledRoute(service: AgentService) {
    val id = call.parameters["id"]
    // A missing id gets a 400 before the body is read, and the return stops any second response.
    if (id == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION", "id is required"),
        )
        return
    }
    val request = call.receive<SetAgentEnabledRequest>()
    try {
        val result = service.setEnabled(id, enabled = true, request)
        // A null result from setEnabled is answered as a 404.
        if (result == null) {
            call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "Agent not found"))
        } else {
            call.respond<AgentProfileDto>(result)
        }
    } catch (failure: AgentActionRejectedException) {
        // Both rejection types get their status from modelAssignmentFailureStatus, and
        // requireNotNull throws if the message is null.
        call.respond(
            modelAssignmentFailureStatus(failure.code),
            ErrorResponse(failure.code, requireNotNull(failure.message)),
        )
    } catch (failure: AgentService.ModelAssignmentRejectedException) {
        call.respond(
            modelAssignmentFailureStatus(failure.code),
            ErrorResponse(failure.code, requireNotNull(failure.message)),
        )
    }
}
