/*
 * Handles a skill assignment request: it reads an AssignSkillRequest body and rejects a blank
 * idempotency key with 400. Otherwise it returns the result of SkillService.assign, mapping its
 * conflict, not-found and argument exceptions to 409, 404 and 400 ErrorResponse bodies.
 */
package app.host.skill

import app.shared.contracts.http.AssignSkillRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.assignSkill(skillService: SkillService) {
    val req = call.receive<AssignSkillRequest>()

    // A key that is empty or only whitespace counts as missing, so the service is never called
    // without a usable key.
    if (req.idempotencyKey.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "idempotencyKey is required"))
        return
    }

    try {
        call.respond(skillService.assign(req))
    } catch (e: SkillStateConflictException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("STATE_CONFLICT", e.message ?: "cannot assign skill"))
    } catch (e: SkillNotFoundException) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse("NOT_FOUND", e.message ?: "not found"))
    } catch (e: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", e.message ?: "invalid request"))
    }
}
