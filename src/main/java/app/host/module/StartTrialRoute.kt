/*
 * Decodes a start-trial body and responds with the service's result, sending 400 VALIDATION for
 * IllegalArgumentException and 409 CONFLICT for IllegalStateException; any other exception leaves
 * the handler uncaught.
 */
package app.host.module

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.StartTrialRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.startTrialRoute(service: CommercialCatalogueService) {
    val req = call.receive<StartTrialRequest>()
    try {
        call.respond(service.startTrial(req))
    } catch (e: IllegalArgumentException) {
        // The status is set first, so the error body that respond writes goes out under that
        // status.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", e.message ?: "invalid request"))
    } catch (e: IllegalStateException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("CONFLICT", e.message ?: "conflict"))
    }
}
