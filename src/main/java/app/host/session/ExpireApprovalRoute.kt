package app.host.session

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * POST handler that forces the approval with the path's id to expire. No body.
 *     200 — the expired approval
 *     400 — VALIDATION (missing id)
 *     otherwise — the service's failure code, mapped by [statusCodeFor]
 */
internal suspend fun RoutingContext.expireApproval(approvalService: ApprovalService) {
    val id = call.parameters["id"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    // One failure code picks the HTTP status and is echoed in the body.
    when (val r = approvalService.expire(id)) {
        is ApprovalService.Result.Ok -> call.respond(r.value)
        is ApprovalService.Result.Failure -> {
            // Set before respond so the error body carries the mapped status rather than the
            // default 200.
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
