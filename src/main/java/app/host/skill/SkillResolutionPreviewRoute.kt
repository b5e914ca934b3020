package app.host.skill

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.SkillResolutionPreviewDto

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Responds with the skill resolution preview for the `agentId` query parameter
 * and the optional `instruction` query parameter.
 */
suspend fun RoutingContext.resolutionPreviewSkill(skillService: SkillService) {
    // Missing agentId is rejected with 400 before the service is called.
    val agentId = call.queryParameters["agentId"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "agentId is required"))
        return
    }
    // An absent instruction becomes the empty string, so the service never receives null.
    val instruction = call.queryParameters["instruction"].orEmpty()
    call.respond(skillService.resolutionPreview(agentId, instruction))
}
