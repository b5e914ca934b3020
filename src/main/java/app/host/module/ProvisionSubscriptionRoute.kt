/*
 * Reads a subscription-provisioning request, passes it to the catalogue service and returns the
 * result, mapping argument errors to 400 and state errors to 409 replies carrying an
 * ErrorResponse.
 */
package app.host.module

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ProvisionSubscriptionRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.handleProvisionSubscription(
    service: CommercialCatalogueService,
) {
    // A missing or null body throws here, before the service is ever called.
    val req = call.receiveNullable<ProvisionSubscriptionRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<ProvisionSubscriptionRequest>())
    try {
        call.respond(service.provisionSubscription(req))
    } catch (e: IllegalArgumentException) {
        // The status is set first, so the following respond sends the error body as 400 rather
        // than 200.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", e.message ?: "invalid request"))
    } catch (e: IllegalStateException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("CONFLICT", e.message ?: "conflict"))
    }
}
