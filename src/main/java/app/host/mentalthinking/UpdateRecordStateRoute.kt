/*
 * Changes a record's state using the id and state path parameters. The state text is parsed into a
 * MentalThinkingRecordStateDto constant and both are passed to the service. A missing parameter or
 * an unknown state gets a 400 VALIDATION error and returns early, so the service only receives a
 * parsed constant. An Ok value is sent as the body, and a Failure is sent with the status
 * statusCodeFor gives its code.
 */
package app.host.mentalthinking

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.MentalThinkingRecordStateDto

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleUpdateRecordState(
    mentalThinkingService: MentalThinkingService,
) {
    val id =
        call.parameters["id"] ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
            return
        }
    val state =
        call.parameters["state"] ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse(code = "VALIDATION", message = "state is required"))
            return
        }
    // valueOf matches constant names exactly and throws on anything else, so a name that differs
    // only in letter case is rejected. runCatching turns that throw into null.
    val parsed = runCatching { MentalThinkingRecordStateDto.valueOf(state) }
    val s = parsed.getOrNull()
    if (s == null) {
        call.response.status(HttpStatusCode.BadRequest)
        // The raw path text is echoed in the message so the caller sees what failed to parse.
        call.respond(ErrorResponse(code = "VALIDATION", message = "invalid state: $state"))
        return
    }
    when (val r = mentalThinkingService.updateRecordState(id, s)) {
        is MentalThinkingService.Result.Ok -> call.respond(r.value)
        is MentalThinkingService.Result.Failure -> {
            // The status comes from the service's failure code, mapped the same way as in the
            // other update route.
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(code = r.code, message = r.message))
        }
    }
}
