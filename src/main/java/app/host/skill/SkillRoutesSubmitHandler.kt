/*
 * Handles a request to submit a skill for review. It checks the path id, requires an authenticated
 * principal, reads the request body, and calls the skill service with the requester's user id. The
 * service's result, or any of the exceptions listed below, becomes the HTTP response.
 */
package app.host.skill

import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.SubmitForReviewRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.submitSkillForReview(skillService: SkillService) {
    // The id check runs before the authentication check, so a request with no id gets 400 even
    // when it is unauthenticated. The elvis operator returns the Unit from respond, which ends the
    // handler.
    val id = call.parameters["id"] ?: return call.respond(
        HttpStatusCode.BadRequest,
        ErrorResponse("VALIDATION", "id is required"),
    )
    val principal = call.securityPrincipal() ?: return call.respond(
        HttpStatusCode.Unauthorized,
        ErrorResponse("UNAUTHENTICATED", "authenticated review requester required"),
    )
    val req = call.receive<SubmitForReviewRequest>()
    // Service failures are mapped to HTTP error responses, including failures while sending the success response.
    try {
        // The service's result is sent as the value of a single ok key.
        call.respond(mapOf("ok" to skillService.submitForReview(id, req, principal.human.userId)))
    } catch (failure: SkillNotFoundException) {
        call.respond(
            HttpStatusCode.NotFound,
            ErrorResponse("NOT_FOUND", failure.message ?: "skill resource not found"),
        )
    } catch (failure: SkillVersionConflictException) {
        call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse("VERSION_CONFLICT", failure.message ?: "skill version changed"),
        )
    } catch (failure: SkillDraftConflictException) {
        call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse("DRAFT_CONFLICT", failure.message ?: "skill draft changed"),
        )
    } catch (failure: SkillStateConflictException) {
        call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse("STATE_CONFLICT", failure.message ?: "skill state changed"),
        )
    } catch (failure: IllegalArgumentException) {
        // Catch clauses are tried in order, so the skill-specific exceptions above match before
        // these general argument and state errors.
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION", failure.message ?: "invalid skill action"),
        )
    } catch (failure: IllegalStateException) {
        call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse("STATE_CONFLICT", failure.message ?: "skill action is not permitted"),
        )
    }
}
