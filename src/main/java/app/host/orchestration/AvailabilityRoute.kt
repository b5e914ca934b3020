/*
 * Answers an agent availability request with the AgentAvailabilityDto that OrchestrationService
 * builds for the path id.
 */
package app.host.orchestration

import app.shared.contracts.http.AgentAvailabilityDto
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.agentAvailabilityRoute(service: OrchestrationService) {
    val id = call.parameters["id"]
    // Without an id, answers 400 VALIDATION and stops before the service is called.
    if (id == null) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"))
        return
    }
    call.respond<AgentAvailabilityDto>(service.availabilityForAgent(id))
}
