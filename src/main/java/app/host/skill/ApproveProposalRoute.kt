/*
 * Serves an HTTP approval for one proposal: it reads the proposalId path parameter, checks that
 * the request body names the same proposal, then passes the body to
 * ImprovementService.approveProposal and responds with its result. Service failures become
 * ErrorResponse bodies: not-found maps to 404, version, draft and state conflicts map to 409, and
 * invalid arguments map to 400.
 */
package app.host.skill

import app.shared.contracts.http.ApproveProposalRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Handles the proposal-scoped approval route. The decision is bound to the
 * path proposal identity.
 */
internal suspend fun handleApproveProposal(
    context: RoutingContext,
    improvementService: ImprovementService,
) {
    // Without a path id, the handler stops with 400 before reading the body.
    val proposalId = context.call.parameters["proposalId"] ?: run {
        context.call.response.status(HttpStatusCode.BadRequest)
        context.call.respond(ErrorResponse("VALIDATION", "proposalId is required"))
        return
    }
    // The body is parsed outside the try, so parse failures are not mapped by the handlers below.
    val body = context.call.receive<ApproveProposalRequest>()
    // A path of "p1" with a body naming "p2" gets 400, so a decision only ever applies to the
    // proposal in the route.
    if (body.proposalId != proposalId) {
        context.call.response.status(HttpStatusCode.BadRequest)
        context.call.respond(ErrorResponse("VALIDATION", "proposalId does not match the route"))
        return
    }
    try {
        context.call.respond(improvementService.approveProposal(body))
    } catch (e: SkillNotFoundException) {
        // Each handler substitutes a fixed message when the exception carries none.
        val message = e.message ?: "skill resource not found"
        context.call.response.status(HttpStatusCode.NotFound)
        context.call.respond(ErrorResponse("NOT_FOUND", message))
    } catch (e: SkillVersionConflictException) {
        val message = e.message ?: "skill version changed"
        context.call.response.status(HttpStatusCode.Conflict)
        context.call.respond(ErrorResponse("VERSION_CONFLICT", message))
    } catch (e: SkillDraftConflictException) {
        val message = e.message ?: "skill draft changed"
        context.call.response.status(HttpStatusCode.Conflict)
        context.call.respond(ErrorResponse("DRAFT_CONFLICT", message))
    } catch (e: SkillStateConflictException) {
        val message = e.message ?: "skill state changed"
        context.call.response.status(HttpStatusCode.Conflict)
        context.call.respond(ErrorResponse("STATE_CONFLICT", message))
    } catch (e: IllegalArgumentException) {
        val message = e.message ?: "invalid skill action"
        context.call.response.status(HttpStatusCode.BadRequest)
        context.call.respond(ErrorResponse("VALIDATION", message))
    } catch (e: IllegalStateException) {
        val message = e.message ?: "skill action is not permitted"
        context.call.response.status(HttpStatusCode.Conflict)
        context.call.respond(ErrorResponse("STATE_CONFLICT", message))
    }
}
