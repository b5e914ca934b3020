/*
 * Serves a tenant's effective entitlement to one module, reading both ids from the query string
 * and returning the service's result as the response body.
 */
package app.host.module

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.effectiveEntitlementRoute(service: CommercialCatalogueService) {
    // A missing parameter ends the handler with a 400 VALIDATION error. tenantId is checked first,
    // so a request lacking both reports only tenantId.
    val tenantId = call.request.queryParameters["tenantId"]
        ?: return call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION", message = "tenantId is required"))
    val moduleId = call.request.queryParameters["moduleId"]
        ?: return call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION", message = "moduleId is required"))
    call.respond(service.effectiveEntitlement(tenantId = tenantId, moduleId = moduleId))
}
