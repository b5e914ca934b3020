/*
 * Reassigns an agent run: the path id replaces the body's run id, OrchestrationService performs
 * the change, and its result becomes either the updated run or an error whose status statusCodeFor
 * picks from the failure code.
 */
package app.host.orchestration

import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ReassignAgentRunRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.reassignAgentRunRoute(service: OrchestrationService) {
    val id = call.parameters["id"]
    // A missing id answers 400 before the body is read.
    if (id == null) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"))
        return
    }
    val req = call.receive<ReassignAgentRunRequest>()
    // The run id from the path overrides whatever the body carries.
    when (val r = service.reassignAgentRun(req.copy(agentRunId = id))) {
        is OrchestrationService.InstructionResult.Ok -> {
            call.respond<AgentRunDto>(r.value)
        }
        is OrchestrationService.InstructionResult.Failure ->
            call.respond(statusCodeFor(r.code), ErrorResponse(r.code, r.message))
    }
}
