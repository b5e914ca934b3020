/*
 * Creates a skill from the decoded request body and responds with the skill service's result. A
 * blank idempotency key or an IllegalArgumentException from the service becomes a 400 VALIDATION
 * error.
 */
package app.host.skill

import app.shared.contracts.http.CreateSkillRequest
import app.shared.contracts.http.CreateSkillResponse
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.createSkill(skillService: SkillService) {
    val req = call.receive<CreateSkillRequest>()
    // Whitespace-only keys such as " " count as blank and never reach the service.
    if (req.idempotencyKey.isBlank()) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "idempotencyKey is required"))
        return
    }
    try {
        call.respond(skillService.create(req))
    } catch (e: IllegalArgumentException) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", e.message ?: "invalid request"))
    }
}
