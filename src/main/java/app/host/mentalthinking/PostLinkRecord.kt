/*
 * Handles a link request by reading a LinkRecordRequest body, passing it to the service with a
 * creator, and answering with either the Ok value or an ErrorResponse.
 */
package app.host.mentalthinking

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.LinkRecordRequest

import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.postLinkRecord(mentalThinkingService: MentalThinkingService) {
    val req = call.receive<LinkRecordRequest>()
    // Without a createdBy query parameter, the link is attributed to "user-local".
    val createdBy = call.request.queryParameters["createdBy"] ?: "user-local"
    when (val r = mentalThinkingService.linkRecord(req, createdBy)) {
        is MentalThinkingService.Result.Ok -> call.respond(r.value)
        is MentalThinkingService.Result.Failure -> {
            // The failure code sets both the HTTP status and the code in the error body.
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
