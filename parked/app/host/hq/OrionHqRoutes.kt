package app.host.hq

import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.OrionRunBoundedResearchRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID

// Runs a bounded research pass for the verified tenant and answers with the refreshed workspace state.
internal suspend fun RoutingContext.hqOrionResearchRoute(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> OrionIntelligenceExecutiveService,
) {
    val context = call.requireVerifiedOrionHqContext(accessAuthorizer) ?: return
    // Any receive failure, malformed or missing body, becomes null and a 400.
    val request = runCatching { call.receive<OrionRunBoundedResearchRequest>() }.getOrNull()
    if (request == null) call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "Valid research run payload required"))
    else call.respondOrionAction(HttpStatusCode.Created) {
        // A caller-supplied X-Correlation-Id is kept; otherwise a random one is generated per
        // request.
        val service = serviceProvider(); val correlationId = call.request.headers["X-Correlation-Id"] ?: "orion-hq-research-${UUID.randomUUID()}"
        // The research run completes before the workspace is read, so the response reflects its
        // results; both calls use the verified tenant and user, never values from the payload.
        service.runBoundedResearch(context.tenantId, request, context.human.userId, correlationId); service.workspace(context.tenantId, request.dataMode, context.human.userId)
    }
}
