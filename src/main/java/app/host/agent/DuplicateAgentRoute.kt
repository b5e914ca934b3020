/*
 * Duplicates an agent over HTTP and turns each service outcome into a response: success returns
 * the new id, a null result gives 404, and rejections give an error whose status depends on their
 * code.
 */
package app.host.agent

import app.host.persistence.AgentActionRejectedException
import app.shared.contracts.http.CreateAgentResponse
import app.shared.contracts.http.DuplicateAgentRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.duplicateAgent(service: AgentService) {
    // A missing id answers 400 and returns before the body is read.
    val id = call.parameters["id"] ?: run {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required")); return
    }
    val req = call.receive<DuplicateAgentRequest>()
    try {
        val dto = service.duplicate(id, req)
        // A null result is treated as an unknown agent.
        if (dto == null) call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "Agent not found"))
        else call.respond(CreateAgentResponse(dto.id))
    } catch (failure: AgentActionRejectedException) {
        // Both rejection types are answered the same way, and requireNotNull throws if the
        // exception has no message.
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
