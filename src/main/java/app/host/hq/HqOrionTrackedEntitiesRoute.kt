/*
 * Answers an HQ request with one flat list of every tracked entity in the tenant's ORION
 * workspace. Once a verified HQ context exists, the mode query picks live or sandbox data and the
 * workspace is fetched for that tenant and actor. Its seven entity lists are then joined into one
 * response, and validation failures become error bodies.
 */
package app.host.hq

import app.host.commercial.OrionDataMode
import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.OrionTrackedEntityDto
import app.host.commercial.OrionValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Lists all tracked entities of the ORION workspace */
internal suspend fun RoutingContext.respondHqOrionTrackedEntities(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> OrionIntelligenceExecutiveService
) {
    // When no verified context comes back, the route returns without sending a response of its
    // own.
    val context = call.requireVerifiedOrionHqContext(accessAuthorizer) ?: return
    val modeParam = call.request.queryParameters["mode"]?.trim()?.uppercase()
    // SANDBOX or ALL_WITH_SANDBOX, in any case or padding, selects sandbox data, as on the workspace
    // route; missing and unknown values read LIVE.
    val dataMode = if (modeParam == "SANDBOX" || modeParam == "ALL_WITH_SANDBOX") OrionDataMode.SANDBOX else OrionDataMode.LIVE
    try {
        val ws = serviceProvider().workspace(
            tenantId = context.tenantId,
            dataMode = dataMode,
            actorId = context.human.userId
        )
        // Concatenation keeps each list's order and any duplicates. For example, 2 markets and 3
        // competitors give 5 items, with the markets first.
        val entities: List<OrionTrackedEntityDto> = ws.markets + ws.competitors + ws.pricingBenchmarks +
            ws.icpProfiles + ws.technologies + ws.regulations + ws.economicSignals
        call.respond(HttpStatusCode.OK, entities)
    } catch (e: OrionValidationException) {
        // The exception's own status is passed through, so this failure is not always a 400.
        call.respond(HttpStatusCode.fromValue(e.httpStatus), ErrorResponse("ORION_VALIDATION_ERROR", e.message))
    } catch (e: IllegalArgumentException) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("ORION_VALIDATION_ERROR", e.message ?: "Invalid ORION request"))
    }
}
