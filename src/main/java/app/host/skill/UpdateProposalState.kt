/*
 * Changes a proposal's state over HTTP. It first requires an authenticated principal, then the
 * proposalId path parameter and a request body. It passes them, with the caller's user id, to
 * ImprovementService.updateProposalState and returns the boolean result as {"ok": ...}. Known
 * service exceptions become an HTTP status and an ErrorResponse code.
 */
package app.host.skill

import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.UpdateProposalStateRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

suspend fun RoutingContext.updateProposalState(improvementService: ImprovementService) {
    // Authentication is checked before the path and body are read, so an anonymous caller gets 401
    // even when the request is also malformed.
    val principal = call.securityPrincipal()
    if (principal == null) {
        call.response.status(HttpStatusCode.Unauthorized)
        call.respond(ErrorResponse("UNAUTHENTICATED", "authenticated proposal actor required"))
        return
    }
    val id = call.parameters["proposalId"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "proposalId is required"))
        return
    }
    // A missing body raises the same exception Ktor uses for an unreadable one, so both leave
    // through the same path, outside the catch blocks below.
    val req = call.receiveNullable<UpdateProposalStateRequest>() ?: throw CannotTransformContentToTypeException(
        typeOf<UpdateProposalStateRequest>()
    )
    try {
        val ok = improvementService.updateProposalState(id, req, principal.human.userId)
        call.respond(mapOf("ok" to ok))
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
