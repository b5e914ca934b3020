/*
 * Handles an HTTP request to retire a skill. It reads the id path parameter and the request body,
 * passes both to the skill service, and turns the service's known exceptions into error responses
 * with matching status codes.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RetireSkillRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

suspend fun RoutingContext.retireSkill(skillService: SkillService) {
    // A missing id ends the handler early with 400, before the body is read.
    val id = call.parameters["id"] ?: return call.run {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse("VALIDATION", "id is required"))
    }
    // A null body throws here, outside the try, so none of the handlers below map it.
    val req: RetireSkillRequest = call.receiveNullable() ?: throw CannotTransformContentToTypeException(typeOf<RetireSkillRequest>())
    try {
        skillService.retire(id, req)
        call.respond(mapOf("ok" to true))
    } catch (e: SkillVersionConflictException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("VERSION_CONFLICT", e.message ?: "skill changed"))
    } catch (e: SkillStateConflictException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("STATE_CONFLICT", e.message ?: "cannot retire skill"))
    } catch (e: SkillNotFoundException) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse("NOT_FOUND", e.message ?: "skill not found"))
    } catch (e: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", e.message ?: "invalid request"))
    }
}
