/*
 * Creates a skill improvement proposal for an authenticated caller. It rejects requests without a
 * principal, reads the body, calls ImprovementService, and maps its domain exceptions to HTTP
 * error responses.
 */
package app.host.skill

import app.host.security.securityPrincipal
import app.shared.contracts.http.CreateProposalRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.createProposalRoute(improvementService: ImprovementService) {
    val principal = call.securityPrincipal()
    // Authentication is checked before the body is read, so anonymous callers get 401 without
    // their payload being parsed.
    if (principal == null) {
        call.response.status(HttpStatusCode.Unauthorized)
        call.respond(ErrorResponse("UNAUTHENTICATED", "authenticated proposal author required"))
        return
    }
    // This receive sits outside the try, so body parsing failures are not translated by the
    // handlers below.
    val req = call.receive<CreateProposalRequest>()
    try {
        // The author id comes from the principal, never from the request body, and success returns
        // a single proposalId field.
        call.respond(mapOf("proposalId" to improvementService.createProposal(req, principal.human.userId)))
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
        // Validation failures from the skill domain are reported as 400.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", e.message ?: "invalid skill action"))
    } catch (e: IllegalStateException) {
        // Shares the STATE_CONFLICT code with SkillStateConflictException, so clients see both as
        // the same 409 error.
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("STATE_CONFLICT", e.message ?: "skill action is not permitted"))
    }
}
