/*
 * Decodes an offer-creation body, hands it to the catalogue service and returns its result,
 * mapping service exceptions to error responses.
 */
package app.host.module

import app.shared.contracts.http.CreateOfferRequest
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondCreateOffer(service: CommercialCatalogueService) {
    // Decoding sits outside the try, so parse failures escape both handlers below.
    val req = call.receive<CreateOfferRequest>()
    try {
        call.respond(service.createOffer(req))
    } catch (e: IllegalArgumentException) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", e.message ?: "invalid request"))
    } catch (e: IllegalStateException) {
        call.respond(HttpStatusCode.Conflict, ErrorResponse("CONFLICT", e.message ?: "conflict"))
    }
}
