/*
 * Applies a subscription status change from the request body through the service and turns the
 * service's argument and state exceptions into 400 and 409 error responses.
 */
package app.host.module

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.UpdateSubscriptionStatusRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.updateSubscriptionStatusRoute(service: CommercialCatalogueService) {
    // Deserialization runs outside the try, so a malformed body is not turned into a VALIDATION
    // response here.
    val req = call.receive<UpdateSubscriptionStatusRequest>()
    try {
        call.respond(service.updateSubscriptionStatus(req))
    } catch (e: IllegalArgumentException) {
        // The exception's message becomes the error text, with a fixed fallback when the message
        // is null.
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(code = "VALIDATION", message = e.message ?: "invalid request"),
        )
    } catch (e: IllegalStateException) {
        // IllegalStateException maps to 409 CONFLICT. Exceptions of any other type are not caught
        // and leave this function.
        call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse(code = "CONFLICT", message = e.message ?: "conflict"),
        )
    }
}
