/*
 * Handles an ORION tool invocation on an HQ route by checking the caller's verified HQ context,
 * reading the request body and passing tenant id, request, user id and a correlation id to the
 * executive service. A successful result is returned with 200, and the two caught validation
 * exception types become error responses. The service is obtained from serviceProvider only once
 * both checks have passed.
 */
package app.host.hq

import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.OrionToolInvocationRequest
import app.host.commercial.OrionValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID

internal suspend fun RoutingContext.handleOrionToolInvocation(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> OrionIntelligenceExecutiveService,
) {
    // A null context ends the handler here, before the body is read.
    val context = call.requireVerifiedOrionHqContext(accessAuthorizer) ?: return
    // A payload that cannot be read or deserialized is treated like a missing one.
    val request = runCatching { call.receive<OrionToolInvocationRequest>() }.getOrNull()
    if (request == null) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "Valid ORION tool invocation payload required"))
        return
    }
    try {
        // The caller's X-Correlation-Id header is reused when present; otherwise an id of the form
        // orion-hq-tool-<random UUID> is generated.
        val response = serviceProvider().invokeTool(
            context.tenantId,
            request,
            context.human.userId,
            call.request.headers["X-Correlation-Id"] ?: "orion-hq-tool-${UUID.randomUUID()}",
        )
        call.respond(HttpStatusCode.OK, response)
    } catch (ex: OrionValidationException) {
        // The status code comes from the exception's own httpStatus rather than a fixed 400.
        call.respond(HttpStatusCode.fromValue(ex.httpStatus), ErrorResponse("ORION_VALIDATION_ERROR", ex.message))
    } catch (ex: IllegalArgumentException) {
        // Exceptions of any other type are not caught here.
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("ORION_VALIDATION_ERROR", ex.message ?: "Invalid ORION request"))
    }
}
