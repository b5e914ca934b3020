/*
 * Handles a request to finish an approved commit by passing the path id and the approvalId query
 * value to CommitCheckpointService.completeApproved, always with actor "local-user", and turns its
 * result into an HTTP reply. A missing value gets a 400 VALIDATION error before the service is
 * called. A Failure result is sent with the status from statusCodeFor and its own code and
 * message.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Handler cho POST hoàn tất commit đã được duyệt: path `id`, query `approvalId`.
 *
 * actor mặc định `"local-user"`.
 */
class CommitApprovedHandler(
    private val commitCheckpointService: CommitCheckpointService,
) {
    suspend fun handle(context: RoutingContext) {
        // The path id is checked first, so a request missing both values reports only the id.
        val id = context.call.parameters["id"] ?: run {
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
            return
        }
        val approvalId = context.call.request.queryParameters["approvalId"] ?: run {
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond(ErrorResponse(code = "VALIDATION", message = "approvalId is required"))
            return
        }
        when (val r = commitCheckpointService.completeApproved(id, approvalId, "local-user")) {
            is CommitCheckpointService.Result.Ok -> context.call.respond(r.value)
            is CommitCheckpointService.Result.Failure -> {
                context.call.response.status(statusCodeFor(r.code))
                context.call.respond(ErrorResponse(code = r.code, message = r.message))
            }
        }
    }
}
