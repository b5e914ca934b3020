/*
 * Looks up one agent profile by its path id and answers with 400, 404 or the profile as the
 * response body.
 */
package app.host.agent

import app.shared.contracts.http.AgentProfileDto
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

// Returns the agent profile for the `id` path parameter; 404 when absent.
suspend fun RoutingContext.getAgentRoute(service: AgentService) {
    // The return inside run exits the whole handler, so the lookup never runs without an id.
    val id = call.parameters["id"] ?: run {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"))
        return
    }
    val profile: AgentProfileDto? = service.profile(id)
    if (profile == null) {
        call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "agent not found"))
        return
    }
    call.respond(profile)
}
