/*
 * Handles one skill update in a fixed order: it reads the path id, decodes the body, applies the
 * change, and only then reads the skill back for the response. A false result from updateIdentity
 * becomes 404, and an IllegalArgumentException raised by either service call becomes 400.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.SkillDetailDto
import app.shared.contracts.http.UpdateSkillRequest

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlin.reflect.typeOf

// PATCH handler for a skill addressed by {id}: updates its identity fields via
// SkillService.updateIdentity and returns the refreshed SkillDetailDto
// (or 404 when the skill is unknown, 400 on validation failure).
internal suspend fun RoutingContext.patchSkillRoute(skillService: SkillService) {
    val id = call.parameters["id"]
        ?: return call.respond(
            HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required")
        )
    // A null body throws CannotTransformContentToTypeException instead of responding here, so its
    // status comes from whatever handles that exception outside this function.
    val req = call.receiveNullable<UpdateSkillRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<UpdateSkillRequest>())
    try {
        val ok = skillService.updateIdentity(
            id = id,
            name = req.name,
            purpose = req.purpose,
            category = req.category,
            owner = req.owner,
            scope = req.scope,
        )
        if (!ok) {
            call.respond(
                HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "skill not found")
            )
            return
        }
        // Reached only after updateIdentity returned true; a null detail throws
        // NullPointerException, which the catch below does not map.
        val dto: SkillDetailDto = skillService.detail(id)!!
        call.respond(dto)
    } catch (e: IllegalArgumentException) {
        // Uses the exception's message, or "invalid request" when it has none.
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION", e.message ?: "invalid request"),
        )
    }
}
