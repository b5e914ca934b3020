/*
 * Passes a received compaction request to CompactionService and maps its result to a response.
 */
package app.host.mentalthinking

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RequestCompactionRequest
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** `POST` handler: requests a compaction; a failure is answered with the status from [statusCodeFor]. */
internal suspend fun RoutingContext.requestCompactionRoute(
    compactionService: CompactionService,
) {
    // A body that cannot be deserialized fails here, before the service runs.
    val req = call.receive<RequestCompactionRequest>()
    // The Failure code chooses the HTTP status and is also echoed in the ErrorResponse body.
    when (val r = compactionService.requestCompaction(req)) {
        is CompactionService.Result.Ok -> call.respond(r.value)
        is CompactionService.Result.Failure ->
            call.respond(statusCodeFor(r.code), ErrorResponse(r.code, r.message))
    }
}
