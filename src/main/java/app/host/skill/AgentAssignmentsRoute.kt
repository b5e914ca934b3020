package app.host.skill

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Responds with the skill assignments of the agent named by the `agentId`
 * parameter; a missing parameter is a validation error. */
internal suspend fun RoutingContext.agentAssignmentsRoute(skillService: SkillService) {
    val agentId = call.parameters["agentId"]
    // Only an absent parameter is rejected; an empty agentId goes to the service. The return stops
    // a second response from being sent.
    if (agentId == null) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "agentId is required"))
        return
    }
    call.respond(skillService.assignmentsForAgent(agentId))
}
