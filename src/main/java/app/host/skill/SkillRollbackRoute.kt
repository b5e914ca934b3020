/*
 * Rolls back a skill over HTTP by reading the path id and the JSON body, then passing the body
 * with the path id to SkillService.rollback. Service exceptions become ErrorResponse codes:
 * version or state conflict gives 409, missing skill 404, and an invalid argument 400.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.SkillRollbackRequest
import app.shared.contracts.http.SkillRollbackResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlin.reflect.typeOf

/**
 * Rolls back the skill named by the `id` path parameter, using the request body
 * with its id replaced by the path's.
 */
suspend fun RoutingContext.rollbackSkill(skillService: SkillService) {
    // With no id, the handler sends 400 and returns before reading the body.
    val id = call.parameters["id"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    // An empty body throws out of this function instead of replying here.
    val req = call.receiveNullable<SkillRollbackRequest>()
        ?: throw CannotTransformContentToTypeException(
            typeOf<SkillRollbackRequest>(),
        )
    try {
        // The copy makes the path id win over any id sent in the body.
        call.respond(skillService.rollback(req.copy(id = id)))
    } catch (e: SkillVersionConflictException) {
        call.response.status(HttpStatusCode.Conflict)
        // The fixed text is used only when the exception carries no message.
        call.respond(ErrorResponse("VERSION_CONFLICT", e.message ?: "skill changed"))
    } catch (e: SkillStateConflictException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("STATE_CONFLICT", e.message ?: "rollback failed"))
    } catch (e: SkillNotFoundException) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse("NOT_FOUND", e.message ?: "not found"))
    } catch (e: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", e.message ?: "invalid request"))
    }
}
