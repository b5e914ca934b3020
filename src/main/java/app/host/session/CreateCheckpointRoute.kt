/*
 * Ktor handler that reads a CreateCheckpointRequest body, hands it to
 * CommitCheckpointService.create, and sends back either the result value or an ErrorResponse.
 */
package app.host.session

import app.shared.contracts.http.CreateCheckpointRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.createCheckpoint(
    commitCheckpointService: CommitCheckpointService,
) {
    val req = call.receive<CreateCheckpointRequest>()
    // The second argument is always the fixed string "local-user", whatever the request holds.
    when (val r = commitCheckpointService.create(req, "local-user")) {
        is CommitCheckpointService.Result.Ok ->
            call.respond(r.value)
        is CommitCheckpointService.Result.Failure -> {
            // The status is set from the failure code before responding so that the error body
            // goes out with that status.
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(code = r.code, message = r.message))
        }
    }
}
