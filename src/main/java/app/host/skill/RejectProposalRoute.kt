/*
 * Handles an HTTP request to reject an improvement proposal. It checks that the caller is
 * authenticated, reads the proposal id from the path and the rejection body, then passes these
 * with the caller's user id to the improvement service. The service result is returned as an "ok"
 * flag, and each listed exception is mapped to a status code with an ErrorResponse body.
 */
package app.host.skill

import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.rejectProposalRoute(improvementService: ImprovementService) {
    // Without a principal the route stops with 401 before reading the path or body, so the service
    // is never called.
    val principal = call.securityPrincipal() ?: run {
        call.response.status(HttpStatusCode.Unauthorized)
        call.respond(ErrorResponse(code = "UNAUTHENTICATED", message = "authenticated proposal actor required"))
        return
    }
    val proposalId = call.parameters["proposalId"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "proposalId is required"))
        return
    }
    // A missing body throws the exception Ktor uses for unconvertible content, so it is handled
    // outside this function, not by the catch blocks below.
    val req = call.receiveNullable<RejectReason>() ?: throw CannotTransformContentToTypeException(typeOf<RejectReason>())
    try {
        val ok = improvementService.rejectProposal(proposalId, req.reason, principal.human.userId, req.idempotencyKey)
        call.respond(mapOf("ok" to ok))
    } catch (e: SkillNotFoundException) {
        // Each branch sets the status before respond sends the error body, and a null exception
        // message falls back to a fixed text.
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse(code = "NOT_FOUND", message = e.message ?: "skill resource not found"))
    } catch (e: SkillVersionConflictException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse(code = "VERSION_CONFLICT", message = e.message ?: "skill version changed"))
    } catch (e: SkillDraftConflictException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse(code = "DRAFT_CONFLICT", message = e.message ?: "skill draft changed"))
    } catch (e: SkillStateConflictException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse(code = "STATE_CONFLICT", message = e.message ?: "skill state changed"))
    } catch (e: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = e.message ?: "invalid skill action"))
    } catch (e: IllegalStateException) {
        // A plain IllegalStateException gets the same 409 STATE_CONFLICT code as
        // SkillStateConflictException, so clients cannot tell the two apart by code.
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse(code = "STATE_CONFLICT", message = e.message ?: "skill action is not permitted"))
    }
}
