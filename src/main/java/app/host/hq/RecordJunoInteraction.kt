/*
 * Records a JUNO interaction for the caller's tenant and answers with that tenant's workspace. The
 * caller must pass HQ verification, then the body is parsed, the interaction is recorded, and the
 * workspace is read using the request's data mode. Validation errors are turned into error
 * responses instead of being thrown.
 */
package app.host.hq

import app.host.commercial.JunoRecordInteractionRequest
import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.JunoValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.recordJunoInteraction(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> JunoRelationshipExecutiveService,
) {
    // A null context means verification failed, and the handler returns without writing any
    // response of its own.
    val context = requireVerifiedJunoHqContext(call, accessAuthorizer) ?: return
    // Any failure while receiving the body becomes null, so a malformed payload leads to the 400
    // below rather than an exception.
    val request = runCatching { call.receive<JunoRecordInteractionRequest>() }.getOrNull()
    if (request == null) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION_ERROR", message = "Valid interaction payload required"))
        return
    }
    try {
        // Because the provider is called inside the try, an IllegalArgumentException it throws
        // also becomes a 400.
        val service = serviceProvider()
        service.recordInteraction(
            tenantId = context.tenantId,
            request = request,
            actorId = context.human.userId,
        )
        // The workspace is read only after recording returns normally.
        call.respond(
            HttpStatusCode.Created,
            service.workspace(
                tenantId = context.tenantId,
                mode = request.dataMode,
                actorUserId = context.human.userId,
            ),
        )
    } catch (error: JunoValidationException) {
        // The status comes from the exception, not a fixed 400.
        call.respond(
            HttpStatusCode.fromValue(error.httpStatus),
            ErrorResponse(code = "JUNO_VALIDATION_ERROR", message = error.message),
        )
    } catch (error: IllegalArgumentException) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(code = "JUNO_VALIDATION_ERROR", message = error.message ?: "Invalid JUNO request"),
        )
    }
}
