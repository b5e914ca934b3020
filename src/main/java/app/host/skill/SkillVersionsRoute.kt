/*
 * Replies with a skill's version list: reads the id path parameter, fetches the skill through
 * SkillService.detail, and sends 400 without id, 404 for an unknown skill, otherwise the versions.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.respondSkillVersions(skillService: SkillService) {
    val skillId = call.parameters["id"] ?: run {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"))
        return
    }
    val skill = skillService.detail(skillId)
    if (skill == null) {
        call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "skill not found"))
        return
    }
    call.respond(skill.versions)
}
