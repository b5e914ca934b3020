/*
 * Handles an ORION handoff creation request by verifying HQ access, parsing the body, creating the
 * handoff through the service and replying 201 with the tenant's workspace, while validation
 * failures become error responses.
 */
package app.host.hq

import app.host.commercial.OrionCreateHandoffRequest
import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.OrionValidationException
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleOrionHandoff(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> OrionIntelligenceExecutiveService,
) {
    // A null context ends the handler here without writing any response of its own.
    val accessContext = call.requireVerifiedOrionHqContext(accessAuthorizer) ?: return
    // An unreadable or missing body is treated the same as an invalid payload.
    val request = runCatching { call.receive<OrionCreateHandoffRequest>() }.getOrNull()
    if (request == null) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "Valid handoff payload required"))
        return
    }
    try {
        val service = serviceProvider()
        service.createHandoff(accessContext.tenantId, request, accessContext.human.userId)
        // The response body is the workspace for the request's data mode, not the created handoff
        // itself.
        call.respond(HttpStatusCode.Created, service.workspace(accessContext.tenantId, request.dataMode, accessContext.human.userId))
    } catch (e: OrionValidationException) {
        // The status code comes from the exception, so it need not be 400.
        call.respond(HttpStatusCode.fromValue(e.httpStatus), ErrorResponse("ORION_VALIDATION_ERROR", e.message))
    } catch (e: IllegalArgumentException) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("ORION_VALIDATION_ERROR", e.message ?: "Invalid ORION request"))
    }
}
