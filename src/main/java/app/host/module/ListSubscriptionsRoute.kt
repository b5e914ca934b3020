/*
 * Lists a tenant's subscriptions from the tenantId query parameter, answering 400 VALIDATION when
 * that parameter is absent.
 */
package app.host.module

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.listSubscriptionsRoute(service: CommercialCatalogueService) {
    val tenantId = call.request.queryParameters["tenantId"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "tenantId is required"))
        // The return ends the handler, so no listing is sent after the error.
        return
    }
    call.respond(service.listSubscriptionsForTenant(tenantId))
}
