/*
 * Serves a RHYS tool invocation for verified HQ callers, then turns service validation failures
 * into error responses that carry a code and message.
 */
package app.host.hq

import app.host.commercial.RhysRevenueExecutiveService
import app.host.commercial.RhysRevenueValidationException
import app.host.commercial.RhysToolInvocationRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID

suspend fun RoutingContext.handleRhysToolInvocation(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> RhysRevenueExecutiveService,
) {
    val context = call.requireVerifiedRhysHqContext(accessAuthorizer) ?: return
    // Any read or parse failure becomes null, so a malformed body gets 400 VALIDATION_ERROR
    // instead of an exception.
    val request = runCatching { call.receive<RhysToolInvocationRequest>() }.getOrNull()
    if (request == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(code = "VALIDATION_ERROR", message = "Valid tool invocation payload required"),
        )
        return
    }

    try {
        // The service is obtained only after access and body checks pass.
        val result = serviceProvider().invokeTool(
            tenantId = context.tenantId,
            request = request,
            actorId = context.human.userId,
            correlationId = call.request.headers["X-Correlation-Id"] ?: "rhys-tool-${UUID.randomUUID()}",
        )
        call.respond(HttpStatusCode.OK, result)
    } catch (ex: RhysRevenueValidationException) {
        // The exception's own status is used, so an httpStatus of 409 answers 409 Conflict.
        call.respond(HttpStatusCode.fromValue(ex.httpStatus), ErrorResponse(code = ex.code, message = ex.message))
    } catch (ex: IllegalArgumentException) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "RHYS_VALIDATION_ERROR", message = ex.message ?: "Invalid RHYS request"))
    }
}
