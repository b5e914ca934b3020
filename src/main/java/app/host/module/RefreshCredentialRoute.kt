/*
 * Serves a credential refresh for one connection. The tenant id comes from the request body and
 * the connection id from the path, and ConnectionService.refreshCredential does the work. The
 * reply carries the connection's id, health status, credential expiry and update time. A missing
 * id answers 400, an unknown connection 404, and an IllegalStateException from the service 409.
 */
package app.host.module

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RefreshCredentialRequest
import app.shared.contracts.http.RefreshCredentialResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.refreshCredentialRoute(service: ConnectionService) {
    // The body is read before the path check, so an unreadable body fails here before the
    // missing-id case is reached.
    val req = call.receive<RefreshCredentialRequest>()
    val id = call.parameters["connectionId"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "connectionId required"))
        return
    }
    try {
        val connection = service.refreshCredential(req.tenantId, id)
        call.respond(RefreshCredentialResponse(
            connection.id,
            connection.healthStatus,
            connection.credentialExpiresAt,
            connection.updatedAt,
        ))
    } catch (e: ConnectionNotFoundException) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse("NOT_FOUND", e.message ?: "not found"))
    } catch (e: IllegalStateException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("REFRESH_FAILED", e.message ?: "refresh failed"))
    }
}
