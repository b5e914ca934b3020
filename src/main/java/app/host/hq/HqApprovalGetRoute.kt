/*
 * Reads the id path parameter after the hosted access check and answers with the approval
 * service's lookup result.
 */
package app.host.hq

import app.host.session.ApprovalService
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Returns one approval by its id, or 404 when it does not exist. */
suspend fun RoutingContext.hostedApprovalGet(accessAuthorizer: HqAccessAuthorizer, approvalService: ApprovalService) {
    // The returned context is unused here; only a null result matters, and it ends the handler.
    requireHqAccess(call, accessAuthorizer) ?: return
    val id = call.parameters["id"] ?: run { call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required")); return }
    val approval = approvalService.find(id)
    if (approval == null) call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "approval not found")) else call.respond(approval)
}
