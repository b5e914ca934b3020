/*
 * Answers a detail lookup for the "id" route parameter. It returns 400 when the parameter is
 * absent, 404 when skillService.detail gives null, and otherwise the SkillDetailDto as the body.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.SkillDetailDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class SkillDetailHandler(private val skillService: SkillService) {
    suspend fun handle(context: RoutingContext) {
        val call = context.call
        // The return inside run is a non-local return, so it exits handle itself.
        val id = call.parameters["id"] ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("VALIDATION", "id is required"))
            return
        }
        val detail: SkillDetailDto? = skillService.detail(id)
        if (detail == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ErrorResponse("NOT_FOUND", "skill not found"))
            return
        }
        call.respond(detail)
    }
}
