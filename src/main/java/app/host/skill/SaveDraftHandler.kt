/*
 * Handles a Ktor request to save a skill draft by checking the `id` path parameter and the body's
 * idempotency key, then calling `SkillService.saveDraft` and mapping its known exceptions to HTTP
 * error responses.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.SaveDraftRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Saves a draft of the skill named by the `id` path parameter and responds with the new draft version id.
 */
suspend fun RoutingContext.handleSaveDraft(skillService: SkillService) {
    // A missing `id` gets a 400 and returns before the body is read.
    val id = call.parameters["id"] ?: run {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"))
        return
    }
    val req = call.receive<SaveDraftRequest>()
    // `isBlank` rejects both empty and whitespace-only keys before the service is ever called.
    if (req.idempotencyKey.isBlank()) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "idempotencyKey is required"))
        return
    }
    try {
        // On success the handler responds with the default 200 status and a one-entry map.
        val draftVersionId = skillService.saveDraft(id, req)
        call.respond(mapOf("draftVersionId" to draftVersionId))
    } catch (e: SkillDraftConflictException) {
        call.respond(HttpStatusCode.Conflict, ErrorResponse("VERSION_CONFLICT", e.message ?: "skill draft changed"))
    } catch (e: SkillStateConflictException) {
        call.respond(HttpStatusCode.Conflict, ErrorResponse("STATE_CONFLICT", e.message ?: "cannot edit skill"))
    } catch (e: IllegalArgumentException) {
        // This only catches errors thrown by `saveDraft`, because `receive` runs outside the try
        // block.
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", e.message ?: "invalid request"))
    } catch (e: SkillNotFoundException) {
        // Each mapping falls back to fixed text when the exception has no message, and unlisted
        // exceptions propagate.
        call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", e.message ?: "skill not found"))
    }
}
