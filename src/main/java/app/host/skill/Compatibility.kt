/*
 * Answers a compatibility check for an agent and a skill version, both read from the query string.
 * A missing id ends the call with a 400 VALIDATION error; otherwise the service result is sent as
 * the response body.
 */
package app.host.skill

import app.shared.contracts.http.AssignmentCompatibilityDto
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.compatibility(skillService: SkillService) {
    val agentId = call.queryParameters["agentId"] ?: run {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION", message = "agentId is required"))
        // This return exits the whole handler, not only the run block, so nothing more is read
        // after the error is sent.
        return
    }
    val skillVersionId = call.queryParameters["skillVersionId"] ?: run {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION", message = "skillVersionId is required"))
        return
    }
    // compatibility is called directly, since this function is already suspend.
    val result: AssignmentCompatibilityDto = skillService.compatibility(agentId, skillVersionId)
    call.respond(result)
}
