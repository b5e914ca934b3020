package app.host.session

import app.host.security.securityPrincipal
import app.shared.contracts.http.DecideApprovalRequest
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlin.reflect.typeOf

/**
 * POST handler for deciding the approval with the path's id. Caller must be authenticated.
 * The approver is derived from the principal — never from the request body:
 *     200 — the decided approval
 *     400 — VALIDATION (missing id)
 *     401 — UNAUTHENTICATED (no authenticated principal)
 *     otherwise — the service's failure code, mapped by [statusCodeFor]
 */
internal suspend fun RoutingContext.decideApproval(approvalService: ApprovalService) {
    val id = call.parameters["id"]
    if (id == null) {
        // The status is set first because respond with a body object keeps the current status;
        // without it the error would go out as 200.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    // The decision is attributed to the authenticated principal's user id.
    val principal = call.securityPrincipal()
        ?: run {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ErrorResponse("UNAUTHENTICATED", "authenticated approver required"))
            return
        }
    // Read only after the id and principal checks, so those failures answer without touching the
    // body. A null body is reported the same way as one that cannot be converted.
    val req = call.receiveNullable<DecideApprovalRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<DecideApprovalRequest>())
    when (val r = approvalService.decide(id, req, principal.human.userId)) {
        is ApprovalService.Result.Ok -> call.respond(r.value)
        is ApprovalService.Result.Failure -> {
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
