/*
 * Lists a tenant's entitlements, chosen by the tenantId query parameter.
 */
package app.host.module

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleListEntitlements(service: ModuleService) {
    val tenantId = call.request.queryParameters["tenantId"]

    // Only a missing parameter is rejected; an empty value such as ?tenantId= is passed on to the
    // service.
    if (tenantId == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "tenantId is required"))
        return
    }

    call.respond(service.listEntitlements(tenantId))
}
