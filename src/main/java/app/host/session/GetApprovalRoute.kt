/*
 * Looks up one approval by the `id` path parameter and responds with it, or with an ErrorResponse
 * when the id is absent or unknown.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.getApproval(approvalService: ApprovalService) {
    val id = call.parameters["id"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
        return
    }
    // A null from find yields 404 NOT_FOUND, and return skips the success response.
    val a = approvalService.find(id) ?: run {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse(code = "NOT_FOUND", message = "approval not found"))
        return
    }
    call.respond(a)
}
