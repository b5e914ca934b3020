/*
 * Serves one tenant's ORION entity detail. After the verified HQ context check, it validates the
 * entityId path parameter, maps the mode query parameter to a data mode, calls the service
 * provider on each request, and turns validation failures into JSON error responses.
 */
package app.host.hq

import app.host.commercial.OrionDataMode
import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.OrionValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondOrionEntityDetail(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> OrionIntelligenceExecutiveService
) {
    // A null context ends the route here, and nothing further is written by this function.
    val context = call.requireVerifiedOrionHqContext(accessAuthorizer) ?: return
    // Trimming first means an entityId of only spaces counts as missing and yields 400.
    val entityId = call.parameters["entityId"]?.trim()
    if (entityId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "entityId is required"))
        return
    }
    // Anything other than an explicit SANDBOX or ALL_WITH_SANDBOX request reads live data.
    val dataMode = when (call.request.queryParameters["mode"]?.trim()?.uppercase()) {
        "SANDBOX", "ALL_WITH_SANDBOX" -> OrionDataMode.SANDBOX
        else -> OrionDataMode.LIVE
    }
    try {
        val detail = serviceProvider().entityDetail(
            tenantId = context.tenantId,
            entityId = entityId,
            dataMode = dataMode
        )
        call.response.status(HttpStatusCode.OK)
        call.respond(detail)
    } catch (error: OrionValidationException) {
        // The exception carries its own status code, so an ORION validation failure need not be
        // 400.
        call.response.status(HttpStatusCode.fromValue(error.httpStatus))
        call.respond(ErrorResponse("ORION_VALIDATION_ERROR", error.message))
    } catch (error: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("ORION_VALIDATION_ERROR", error.message ?: "Invalid ORION request"))
    }
}
