/*
 * Decodes a cancel-subscription body, passes it to the catalogue service and responds with the
 * result, mapping IllegalArgumentException to 400 VALIDATION and IllegalStateException to 409
 * CONFLICT.
 */
package app.host.module

import app.shared.contracts.http.CancelSubscriptionRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.cancelSubscriptionRoute(service: CommercialCatalogueService) {
    // Decoding sits outside the try, so a body that fails to decode is not mapped to either error
    // response here.
    val req = call.receive<CancelSubscriptionRequest>()
    try {
        call.respond(service.cancelSubscription(req))
    } catch (e: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", e.message ?: "invalid request"))
    } catch (e: IllegalStateException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("CONFLICT", e.message ?: "conflict"))
    }
}
