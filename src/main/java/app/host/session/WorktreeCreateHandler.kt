/*
 * Creates a worktree from the request body and maps the service Result to HTTP: Ok sends the
 * CreateWorktreeResponse, while Failure sends an ErrorResponse whose status comes from
 * statusCodeFor applied to the same code.
 */
package app.host.session

import app.shared.contracts.http.CreateWorktreeRequest
import app.shared.contracts.http.CreateWorktreeResponse
import app.shared.contracts.http.ErrorResponse

import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class WorktreeCreateHandler(private val worktreeService: WorktreeService) {
    suspend fun handle(context: RoutingContext) {
        // The whole body is deserialized before the service runs, so a body that cannot be read as
        // CreateWorktreeRequest never reaches create.
        val req = context.call.receive<CreateWorktreeRequest>()
        when (val r = worktreeService.create(req)) {
            is WorktreeService.Result.Ok -> context.call.respond<CreateWorktreeResponse>(r.value)
            is WorktreeService.Result.Failure -> context.call.respond(statusCodeFor(r.code), ErrorResponse(r.code, r.message))
        }
    }
}
