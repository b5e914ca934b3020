/*
 * Creates a lead for a verified HQ tenant, then answers 201 with that tenant's LIVE workspace. A
 * missing or unreadable body and the service's validation exceptions become error bodies instead.
 */
package app.host.hq

import app.host.commercial.RhysCreateLeadRequest
import app.host.commercial.RhysDataMode
import app.host.commercial.RhysRevenueExecutiveService
import app.host.commercial.RhysRevenueValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleRhysLeadPost(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> RhysRevenueExecutiveService,
) {
    val context = call.requireVerifiedRhysHqContext(accessAuthorizer) ?: return
    // Any failure to read or parse the body turns into null, so it yields a 400 instead of
    // propagating.
    val request = runCatching { call.receive<RhysCreateLeadRequest>() }.getOrNull()
    if (request == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "Valid lead payload required"))
        return
    }

    try {
        // The service is fetched inside the try, so the caught exceptions it throws also map to
        // error responses.
        val service = serviceProvider()
        service.createLead(context.tenantId, request, context.human.userId)
        call.response.status(HttpStatusCode.Created)
        // Each call passes a fresh "rhys-hq-" plus random UUID string.
        call.respond(service.workspace(context.tenantId, RhysDataMode.LIVE, context.human.userId, "rhys-hq-${java.util.UUID.randomUUID()}"))
    } catch (error: RhysRevenueValidationException) {
        call.response.status(HttpStatusCode.fromValue(error.httpStatus))
        call.respond(ErrorResponse(error.code, error.message))
    } catch (error: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        // Falls back to a generic message when the exception has none.
        call.respond(ErrorResponse("RHYS_VALIDATION_ERROR", error.message ?: "Invalid RHYS request"))
    }
}
