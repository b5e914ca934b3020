/*
 * Handles a request to change one observation's state: it takes observationId from the path and
 * the request body, passes both to ImprovementService.updateObservationState, and responds with
 * {"ok": result}; known service exceptions become error responses with a code and message.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.UpdateObservationStateRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.updateObservationStateRoute(
    improvementService: ImprovementService,
) {
    val observationId = call.parameters["observationId"]
    // A missing path parameter gets a 400 response before the body is read.
    if (observationId == null) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "observationId is required"))
        return
    }
    // The body is read outside the try block, so the catches below do not cover failures here.
    val req = call.receive<UpdateObservationStateRequest>()
    try {
        call.respond(
            mapOf(
                "ok" to improvementService.updateObservationState(
                    id = observationId,
                    req = req,
                ),
            ),
        )
    } catch (exc: SkillNotFoundException) {
        call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", exc.message ?: "skill resource not found"))
    } catch (exc: SkillVersionConflictException) {
        call.respond(HttpStatusCode.Conflict, ErrorResponse("VERSION_CONFLICT", exc.message ?: "skill version changed"))
    } catch (exc: SkillDraftConflictException) {
        call.respond(HttpStatusCode.Conflict, ErrorResponse("DRAFT_CONFLICT", exc.message ?: "skill draft changed"))
    } catch (exc: SkillStateConflictException) {
        call.respond(HttpStatusCode.Conflict, ErrorResponse("STATE_CONFLICT", exc.message ?: "skill state changed"))
    } catch (exc: IllegalArgumentException) {
        // Catch clauses are tried in order, so the skill-specific exceptions above match before
        // these general argument and state errors.
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", exc.message ?: "invalid skill action"))
    } catch (exc: IllegalStateException) {
        call.respond(HttpStatusCode.Conflict, ErrorResponse("STATE_CONFLICT", exc.message ?: "skill action is not permitted"))
    }
}
