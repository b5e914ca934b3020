/*
 * Handles a POST that creates a revenue opportunity for the verified caller's tenant and answers
 * with that tenant's live workspace. The steps run in order: access check, then body parsing, then
 * creation, then the workspace read. Validation failures raised by the service become error
 * responses instead of propagating.
 */
package app.host.hq

import app.host.commercial.RhysCreateOpportunityRequest
import app.host.commercial.RhysDataMode
import app.host.commercial.RhysRevenueExecutiveService
import app.host.commercial.RhysRevenueValidationException
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.postRhysOpportunity(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> RhysRevenueExecutiveService
) {
    // A null context ends the handler here, with no further response written by this function.
    val context: HqAccessContext = call.requireVerifiedRhysHqContext(accessAuthorizer) ?: return
    // A missing or malformed body is answered with a validation error instead of propagating.
    val request = runCatching { call.receive<RhysCreateOpportunityRequest>() }.getOrNull()
    if (request == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(code = "VALIDATION_ERROR", message = "Valid opportunity payload required")
        )
        return
    }

    try {
        // The service is obtained only after access and payload checks pass.
        val service = serviceProvider()
        service.createOpportunity(context.tenantId, request, context.human.userId)
        // Each successful call passes a fresh random identifier, prefixed "rhys-hq-", when
        // building the workspace.
        call.respond(
            HttpStatusCode.Created,
            service.workspace(context.tenantId, RhysDataMode.LIVE, context.human.userId, "rhys-hq-${java.util.UUID.randomUUID()}")
        )
    } catch (exception: RhysRevenueValidationException) {
        // The exception supplies both the HTTP status and the error code.
        call.respond(
            HttpStatusCode.fromValue(exception.httpStatus),
            ErrorResponse(code = exception.code, message = exception.message)
        )
    } catch (exception: IllegalArgumentException) {
        // Uses a fallback message when the exception carries none.
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(code = "RHYS_VALIDATION_ERROR", message = exception.message ?: "Invalid RHYS request")
        )
    }
}
