/*
 * Looks up one record by its path id and replies with it, or with an ErrorResponse whose HTTP
 * status statusCodeFor derives from the failure code.
 */
package app.host.mentalthinking

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun getRecordRoute(mentalThinkingService: MentalThinkingService, context: RoutingContext) {
    val call = context.call
    // A missing id ends the handler with 400 and VALIDATION before the service is called.
    val id = call.parameters["id"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    when (val r = mentalThinkingService.getRecord(id)) {
        is MentalThinkingService.Result.Ok -> call.respond(r.value)
        is MentalThinkingService.Result.Failure -> {
            val status = statusCodeFor(r.code)
            call.response.status(status)
            call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
