/*
 * Answers a route with ImprovementService's observations for the skill named by the id path
 * parameter, and maps each known exception to an HTTP status and an ErrorResponse code.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class SkillActionRouteHandler(
    private val improvementService: ImprovementService,
) {
    suspend fun handle(context: RoutingContext) {
        val call = context.call
        // A missing id answers 400 VALIDATION and returns early, so the service is never called.
        val id = call.parameters["id"] ?: return call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION", "id is required"),
        )
        try {
            // Any exception not caught below propagates out of handle unchanged.
            call.respond(improvementService.observationsForSkill(id))
        } catch (exception: SkillNotFoundException) {
            call.respond(
                HttpStatusCode.NotFound,
                ErrorResponse("NOT_FOUND", exception.message ?: "skill resource not found"),
            )
        } catch (exception: SkillVersionConflictException) {
            call.respond(
                HttpStatusCode.Conflict,
                ErrorResponse("VERSION_CONFLICT", exception.message ?: "skill version changed"),
            )
        } catch (exception: SkillDraftConflictException) {
            call.respond(
                HttpStatusCode.Conflict,
                ErrorResponse("DRAFT_CONFLICT", exception.message ?: "skill draft changed"),
            )
        } catch (exception: SkillStateConflictException) {
            call.respond(
                HttpStatusCode.Conflict,
                ErrorResponse("STATE_CONFLICT", exception.message ?: "skill state changed"),
            )
        } catch (exception: IllegalArgumentException) {
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse("VALIDATION", exception.message ?: "invalid skill action"),
            )
        } catch (exception: IllegalStateException) {
            call.respond(
                HttpStatusCode.Conflict,
                ErrorResponse(
                    code = "STATE_CONFLICT",
                    message = exception.message ?: "skill action is not permitted",
                ),
            )
        }
    }
}
