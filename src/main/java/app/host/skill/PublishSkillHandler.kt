/*
 * Approves and publishes the skill named by the id path parameter, using the PublishSkillRequest
 * body, and responds with the service's result. Known service failures become ErrorResponse bodies
 * with status 400, 404 or 409.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.PublishSkillRequest
import app.shared.contracts.http.PublishSkillResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

suspend fun RoutingContext.publishSkill(skillService: SkillService) {
    val id = call.parameters["id"]
    // A missing id answers 400 before the body is read or the service is called.
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
        return
    }
    // A null body is turned into the exception Ktor raises for content it cannot convert, so it is
    // thrown outside the try below and not mapped here.
    val req = call.receiveNullable<PublishSkillRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<PublishSkillRequest>())
    try {
        val response: PublishSkillResponse = skillService.approveAndPublish(id, req)
        call.respond(response)
    } catch (e: SkillStateConflictException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse(code = "STATE_CONFLICT", message = e.message ?: "cannot publish skill"))
    } catch (e: SkillNotFoundException) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse(code = "NOT_FOUND", message = e.message ?: "not found"))
    } catch (e: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = e.message ?: "invalid request"))
    } catch (e: IllegalStateException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse(code = "STATE_CONFLICT", message = e.message ?: "approval rejected"))
    }
}
