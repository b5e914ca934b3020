/*
 * Cancels the compaction request named by the reqId path parameter, replying {"ok": true} on
 * success, or an ErrorResponse whose HTTP status is mapped from the failure code by statusCodeFor.
 */
package app.host.mentalthinking

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.cancelCompactionRoute(compactionService: CompactionService) {
    val reqId = call.parameters["reqId"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "reqId is required"))
        return
    }
    when (val result = compactionService.cancelCompaction(reqId)) {
        is CompactionService.Result.Ok -> call.respond(mapOf("ok" to true))
        is CompactionService.Result.Failure -> {
            // The status is set before respond, which sends the reply, so the mapped code applies
            // to it.
            call.response.status(statusCodeFor(result.code))
            call.respond(ErrorResponse(result.code, result.message))
        }
    }
}
