/*
 * Serves a credential rotation: the tenant id and new secret value come from the body, the
 * connection id from the path, and ConnectionService.rotateCredential's result is sent back as the
 * response body unchanged.
 */
package app.host.module

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RotateCredentialRequest

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.rotateCredentialRoute(service: ConnectionService) {
    val req = call.receive<RotateCredentialRequest>()
    val id = call.parameters["connectionId"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "connectionId required"))
        return
    }
    try {
        val result = service.rotateCredential(req.tenantId, id, req.secretValue)
        call.respond(result)
    } catch (e: ConnectionNotFoundException) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse("NOT_FOUND", e.message ?: "not found"))
    } catch (e: IllegalStateException) {
        // The 400 and 404 cases mirror refreshCredentialRoute, but this 409 uses the CONFLICT code
        // instead of REFRESH_FAILED.
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("CONFLICT", e.message ?: "conflict"))
    }
}
