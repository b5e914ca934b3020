/*
 * Answers an HQ request with the whole ORION workspace for the caller's tenant. It verifies the HQ
 * context, maps the mode query to live or sandbox data, and fetches the workspace with a
 * correlation id. Validation failures get the status the service chose, and argument errors get
 * 400.
 */
package app.host.hq

import app.host.commercial.OrionDataMode
import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.OrionValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID

/** Responds with the full ORION Intelligence workspace payload */
internal suspend fun RoutingContext.respondHqOrionWorkspace(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> OrionIntelligenceExecutiveService
) {
    val context = call.requireVerifiedOrionHqContext(accessAuthorizer) ?: return
    // Trimming and upper-casing make a value such as " sandbox " match. Any other value, or no
    // parameter, reads LIVE.
    val modeParam = call.request.queryParameters["mode"]?.trim()?.uppercase()
    val dataMode = if (modeParam == "SANDBOX" || modeParam == "ALL_WITH_SANDBOX") {
        OrionDataMode.SANDBOX
    } else {
        OrionDataMode.LIVE
    }
    try {
        val workspace = serviceProvider().workspace(
            tenantId = context.tenantId,
            dataMode = dataMode,
            actorId = context.human.userId,
            correlationId = call.request.headers["X-Correlation-Id"] ?: "orion-hq-${UUID.randomUUID()}"
        )
        call.respond(HttpStatusCode.OK, workspace)
    } catch (e: OrionValidationException) {
        call.respond(HttpStatusCode.fromValue(e.httpStatus), ErrorResponse("ORION_VALIDATION_ERROR", e.message))
    } catch (e: IllegalArgumentException) {
        // A null message falls back to a fixed text, so the error body always carries a message.
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("ORION_VALIDATION_ERROR", e.message ?: "Invalid ORION request"))
    }
}
