package app.host.agent

import app.host.persistence.AgentActionRejectedException
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.UpdateAgentRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.updateAgent(service: AgentService) {
    val id = call.parameters["id"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    // Read outside the try, so a malformed body fails before the service runs and skips these
    // handlers.
    val req = call.receive<UpdateAgentRequest>()
    try {
        val result = service.update(id, req)
        // Null means no agent has this id.
        if (result == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ErrorResponse("NOT_FOUND", "Agent not found"))
        } else {
            call.respond(result)
        }
    } catch (failure: AgentActionRejectedException) {
        call.response.status(modelAssignmentFailureStatus(failure.code))
        // A rejection without a message fails here and escapes as a different error instead of
        // this response.
        call.respond(ErrorResponse(failure.code, requireNotNull(failure.message)))
    } catch (failure: AgentService.ModelAssignmentRejectedException) {
        call.response.status(modelAssignmentFailureStatus(failure.code))
        call.respond(ErrorResponse(failure.code, requireNotNull(failure.message)))
    }
}
