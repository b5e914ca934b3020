/*
 * Creates a JUNO handoff for a verified HQ caller: it reads the payload, creates the handoff under
 * the caller's tenant and user ID, and answers 201 with a freshly loaded workspace.
 */
package app.host.hq

import app.host.commercial.JunoCreateHandoffRequest
import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.JunoValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * serviceProvider is invoked inside each request rather than at construction.
 */
class JunoHandoffCreateRoute(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val serviceProvider: () -> JunoRelationshipExecutiveService,
) {
    suspend operator fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        // A null context stops the handler here, and nothing more is sent from this method.
        val context = requireVerifiedJunoHqContext(call, accessAuthorizer) ?: return
        // A missing or unreadable body is answered as a validation error.
        val request = routingContext.runCatching { call.receive<JunoCreateHandoffRequest>() }.getOrNull() ?: run {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "Valid handoff payload required"))
            return
        }
        try {
            val service = serviceProvider()
            service.createHandoff(context.tenantId, request, context.human.userId)
            // The workspace is reloaded after creation so the response includes the new handoff.
            val fresh = service.workspace(context.tenantId, request.dataMode, context.human.userId)
            call.respond(HttpStatusCode.Created, fresh)
        } catch (e: JunoValidationException) {
            // The exception's httpStatus sets the response code, so it need not be 400.
            call.respond(HttpStatusCode.fromValue(e.httpStatus), ErrorResponse("JUNO_VALIDATION_ERROR", e.message))
        } catch (e: IllegalArgumentException) {
            // A fixed message is used when the exception carries none.
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("JUNO_VALIDATION_ERROR", e.message ?: "Invalid JUNO request"))
        }
    }
}
