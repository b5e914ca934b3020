package app.host.module

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Sends the service's connection list for the tenantId query parameter, or a 400 error when it is
 * absent.
 */
internal suspend fun RoutingContext.listTenantConnections(service: ModuleService) {
    val tenantId = call.request.queryParameters["tenantId"]
    if (tenantId == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "tenantId is required"))
        // Returning here keeps the handler from responding a second time with the service's list.
        return
    }
    call.respond(service.listConnections(tenantId))
}
