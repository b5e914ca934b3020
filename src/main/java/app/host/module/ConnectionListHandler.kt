package app.host.module

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** GET handler: lists the connections of the tenant given by the tenantId query parameter. */
internal suspend fun RoutingContext.handleConnectionList(service: ConnectionService) {
    // A missing tenantId answers 400 and the early return ends the handler, so service.list is
    // never called without a tenant.
    val tenantId = call.request.queryParameters["tenantId"]
        ?: run {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION", message = "tenantId is required"))
            return
        }
    call.respond(service.list(tenantId))
}
