/*
 * Handles a create-observation request: it reads the body, rejects a blank idempotency key with
 * 400, passes the request to ImprovementService, and maps each known failure to an HTTP status and
 * an ErrorResponse code, while any other exception leaves this function.
 */
package app.host.skill

import app.shared.contracts.http.CreateObservationRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.handleCreateObservation(
    improvementService: ImprovementService
) {
    val req = call.receive<CreateObservationRequest>()
    // A key of only spaces counts as blank, so the service is never called for it.
    if (req.idempotencyKey.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "idempotencyKey is required"))
        return
    }
    try {
        val id = improvementService.createObservation(req)
        // Success keeps the default 200 status and returns a body such as {"observationId": id}.
        call.respond(mapOf("observationId" to id))
    } catch (e: SkillNotFoundException) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse("NOT_FOUND", e.message ?: "skill resource not found"))
    } catch (e: SkillVersionConflictException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("VERSION_CONFLICT", e.message ?: "skill version changed"))
    } catch (e: SkillDraftConflictException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("DRAFT_CONFLICT", e.message ?: "skill draft changed"))
    } catch (e: SkillStateConflictException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("STATE_CONFLICT", e.message ?: "skill state changed"))
    } catch (e: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", e.message ?: "invalid skill action"))
    } catch (e: IllegalStateException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("STATE_CONFLICT", e.message ?: "skill action is not permitted"))
    }
}
