/*
 * Handles an HQ request to register an Orion source: it checks the caller's verified HQ context,
 * parses the body, registers the source, and responds with the refreshed workspace.
 */
package app.host.hq

import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.OrionRegisterSourceRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.registerOrionSource(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> OrionIntelligenceExecutiveService,
) {
    // A null context ends the handler here, with nothing more sent from this function.
    val context = call.requireVerifiedOrionHqContext(accessAuthorizer) ?: return
    // Any failure to read or parse the body becomes a 400 VALIDATION_ERROR instead of an
    // exception.
    val request = runCatching { call.receive<OrionRegisterSourceRequest>() }.getOrNull()
        ?: return call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION_ERROR", "Valid source payload required")
        )
    call.respondOrionAction(HttpStatusCode.Created) {
        val service = serviceProvider()
        service.registerSource(context.tenantId, request, context.human.userId)
        // The workspace is read after registration, so the response shows the state that follows
        // it.
        service.workspace(context.tenantId, request.dataMode, context.human.userId)
    }
}
