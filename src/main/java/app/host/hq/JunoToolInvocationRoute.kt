/*
 * Handles an HQ request to invoke a JUNO tool by checking the caller's HQ context, parsing the
 * body, and forwarding tenant, user and a correlation id to the relationship service, turning
 * validation failures into error responses.
 */
package app.host.hq

import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.JunoToolInvocationRequest
import app.host.commercial.JunoValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID

internal suspend fun RoutingContext.handleJunoToolInvocation(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> JunoRelationshipExecutiveService,
) {
    // A null result ends the handler here without writing a response.
    val verifiedAction = requireVerifiedJunoHqContext(call, accessAuthorizer) ?: return
    // Any receive failure, such as malformed JSON, becomes null and is answered with 400.
    val request = runCatching { call.receive<JunoToolInvocationRequest>() }.getOrNull()
    if (request == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION_ERROR", "Valid JUNO tool invocation payload required"),
        )
        return
    }
    try {
        val service = serviceProvider()
        // The caller's X-Correlation-Id header is reused when present; otherwise a new id with a
        // random UUID is generated.
        val correlationId = call.request.headers["X-Correlation-Id"] ?: "juno-hq-tool-${UUID.randomUUID()}"
        call.respond(HttpStatusCode.OK, service.invokeTool(verifiedAction.tenantId, request, verifiedAction.human.userId, correlationId))
    } catch (e: JunoValidationException) {
        // The status comes from the exception's httpStatus rather than a fixed 400.
        call.respond(HttpStatusCode.fromValue(e.httpStatus), ErrorResponse("JUNO_VALIDATION_ERROR", e.message))
    } catch (e: IllegalArgumentException) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("JUNO_VALIDATION_ERROR", e.message ?: "Invalid JUNO request"))
    }
}
