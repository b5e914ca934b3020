/*
 * Handles an unlink request by reading an UnlinkRecordRequest body and sending the service's
 * Result back as the value or as a status-mapped ErrorResponse.
 */
package app.host.mentalthinking

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.UnlinkRecordRequest

import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.postUnlinkRecord(mentalThinkingService: MentalThinkingService) {
    // Unlike linking, no creator is read here, and a body that cannot be deserialized makes
    // receive throw before the service runs.
    val req = call.receive<UnlinkRecordRequest>()
    when (val r = mentalThinkingService.unlinkRecord(req)) {
        is MentalThinkingService.Result.Ok -> call.respond(r.value)
        is MentalThinkingService.Result.Failure -> {
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
