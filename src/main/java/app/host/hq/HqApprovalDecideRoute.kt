/*
 * Decides a pending approval over HTTP: after the access check and an owner-or-operator role
 * check, it reads the id path parameter and the body, hands both with the caller's user id to the
 * approval service, and maps its result to a response.
 */
package app.host.hq

import app.host.session.ApprovalService
import app.shared.contracts.http.DecideApprovalRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.HumanRole
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

/** Decides a pending approval on behalf of the signed-in human. */
suspend fun RoutingContext.hostedApprovalDecide(accessAuthorizer: HqAccessAuthorizer, approvalService: ApprovalService) {
    val context = requireHqAccess(call, accessAuthorizer) ?: return
    // Only owners and operators may decide an approval.
    if (!context.human.hasRole(HumanRole.OWNER) && !context.human.hasRole(HumanRole.OPERATOR)) {
        call.respond(HttpStatusCode.Forbidden, ErrorResponse("FORBIDDEN", "only OWNER/OPERATOR may decide an approval")); return
    }
    val id = call.parameters["id"] ?: run { call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required")); return }
    // A null body raises the same exception as an unconvertible body, so both take one error path.
    val req = call.receiveNullable<DecideApprovalRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<DecideApprovalRequest>())
    // A failure code sets both the HTTP status and the error body's code.
    when (val r = approvalService.decide(id, req, context.human.userId)) {
        is ApprovalService.Result.Ok -> call.respond(r.value)
        is ApprovalService.Result.Failure -> call.respond(hostedApprovalStatusFor(r.code), ErrorResponse(r.code, r.message))
    }
}
