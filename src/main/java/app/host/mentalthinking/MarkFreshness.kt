/*
 * Sets the freshness state of one record. The handler reads the "id" and "freshness" route
 * parameters and rejects a missing or unknown value with 400 and a VALIDATION error. It then
 * passes the parsed enum to the service and turns the Ok or Failure result into the response.
 */
package app.host.mentalthinking

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.FreshnessStateDto
import app.shared.contracts.http.MentalThinkingRecordDto

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.markFreshness(mentalThinkingService: MentalThinkingService) {
    // The status is set before respond, and return ends the handler, so nothing later runs when a
    // parameter is absent.
    val id = call.parameters["id"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    val freshness = call.parameters["freshness"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "freshness is required"))
        return
    }
    // valueOf matches constant names exactly, so a differently cased value counts as invalid;
    // runCatching turns its exception into null.
    val freshnessEnum = runCatching { FreshnessStateDto.valueOf(freshness) }
        .getOrNull()
    if (freshnessEnum == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "invalid freshness: $freshness"))
        return
    }
    when (val r = mentalThinkingService.markFreshness(id, freshnessEnum)) {
        is MentalThinkingService.Result.Ok -> call.respond<MentalThinkingRecordDto>(r.value)
        is MentalThinkingService.Result.Failure -> {
            // The Failure code chooses the HTTP status through statusCodeFor and is also sent as
            // the error code in the body.
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
