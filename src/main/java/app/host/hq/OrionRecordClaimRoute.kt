/*
 * Handles an ORION claim submission: it checks HQ access, parses the body, records the claim under
 * the caller's tenant and user, then answers 201 with the workspace for the request's data mode.
 * Validation failures raised by the service are turned into error responses instead of
 * propagating.
 */
package app.host.hq

import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.OrionRecordClaimRequest
import app.host.commercial.OrionValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondOrionRecordClaim(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> OrionIntelligenceExecutiveService,
) {
    // On a null context the handler stops here without writing any response of its own.
    val context = call.requireVerifiedOrionHqContext(accessAuthorizer) ?: return
    // A body that is missing or cannot be parsed is treated as no request
    val request = runCatching { call.receive<OrionRecordClaimRequest>() }.getOrNull()
    if (request == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION_ERROR", "Valid claim payload required"),
        )
        return
    }
    try {
        val service = serviceProvider()
        service.recordClaim(context.tenantId, request, context.human.userId)
        // The workspace is read after recording, so the response can include the new claim.
        call.respond(
            HttpStatusCode.Created,
            service.workspace(context.tenantId, request.dataMode, context.human.userId),
        )
    } catch (ex: OrionValidationException) {
        // The service chooses the HTTP status, so one exception type can yield different codes.
        call.respond(
            HttpStatusCode.fromValue(ex.httpStatus),
            ErrorResponse("ORION_VALIDATION_ERROR", ex.message),
        )
    } catch (ex: IllegalArgumentException) {
        // An exception message may be null, so a fixed text fills in.
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("ORION_VALIDATION_ERROR", ex.message ?: "Invalid ORION request"),
        )
    }
}
