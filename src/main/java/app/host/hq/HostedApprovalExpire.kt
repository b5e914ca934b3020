/*
 * Expires an approval in one request: it checks HQ access, then requires an OWNER or OPERATOR
 * role, then reads the id, and only then calls the approval service.
 */
package app.host.hq

import app.host.session.ApprovalService
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.HumanRole
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Hosted approval expire (POST handler).
 *
 * Only OWNER/OPERATOR may expire an approval.
 */
internal suspend fun RoutingContext.hostedApprovalExpire(
    accessAuthorizer: HqAccessAuthorizer,
    approvalService: ApprovalService
) {
    // A null result ends the handler here, before any role or id check runs.
    val access = requireHqAccess(call, accessAuthorizer) ?: return
    if (!(access.human.hasRole(HumanRole.OWNER) || access.human.hasRole(HumanRole.OPERATOR))) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse("FORBIDDEN", "only OWNER/OPERATOR may expire an approval")
        )
        return
    }
    // The id is read from the call parameters; a missing id gets a 400 without calling the
    // service.
    val id = call.parameters["id"]
    if (id == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION", "id is required")
        )
        return
    }
    // On failure, the same code picks the HTTP status via hostedApprovalStatusFor and fills the
    // error body.
    when (val r = approvalService.expire(id)) {
        is ApprovalService.Result.Ok -> call.respond(r.value)
        is ApprovalService.Result.Failure ->
            call.respond(hostedApprovalStatusFor(r.code), ErrorResponse(r.code, r.message))
    }
}
