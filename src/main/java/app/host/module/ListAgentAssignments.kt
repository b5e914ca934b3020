/*
 * Sends the service's assignment list for the tenant named in the tenantId query parameter, or a
 * 400 error when the parameter is absent.
 */
package app.host.module

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.listAgentAssignments(service: ModuleService) {
    val tenantId = call.request.queryParameters["tenantId"]
    // Only absence is rejected; an empty value such as tenantId= still reaches the service.
    if (tenantId == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "tenantId is required"))
        return
    }
    call.respond(service.listAssignments(tenantId))
}
