package app.host.module

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * GET handler: resolves one connection for the tenant given by the tenantId
 * query parameter. An IllegalArgumentException from the service becomes a 404
 * ErrorResponse.
 */
internal suspend fun RoutingContext.handleConnectionResolve(service: ConnectionService) {
    val tenantId = call.request.queryParameters["tenantId"]
        ?: run {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION", message = "tenantId is required"))
            return
        }
    // tenantId is checked first, so a request missing both gets the tenantId message.
    val connectionId = call.parameters["connectionId"]
        ?: run {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION", message = "connectionId required"))
            return
        }
    // Only IllegalArgumentException becomes 404; any other exception from resolve propagates out
    // of the handler.
    try {
        call.respond(service.resolve(tenantId, connectionId))
    } catch (e: IllegalArgumentException) {
        call.respond(HttpStatusCode.NotFound, ErrorResponse(code = "NOT_FOUND", message = e.message ?: "not found"))
    }
}
