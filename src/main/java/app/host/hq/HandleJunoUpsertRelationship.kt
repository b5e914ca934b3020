/*
 * Handles a relationship upsert route. It checks HQ access, reads the payload, writes the
 * relationship for the verified tenant and user, and answers with the refreshed workspace, or with
 * an error body.
 */
package app.host.hq

import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.JunoUpsertRelationshipRequest
import app.host.commercial.JunoValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleJunoUpsertRelationship(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> JunoRelationshipExecutiveService
) {
    // A null context ends the handler here, and this function sends nothing more.
    val context = requireVerifiedJunoHqContext(call, accessAuthorizer) ?: return
    // Any receive failure, such as malformed JSON or a wrong shape, becomes a 400 response.
    val request = runCatching { call.receive<JunoUpsertRelationshipRequest>() }.getOrNull()
        ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("VALIDATION_ERROR", "Valid relationship payload required"))
            return
        }
    try {
        // The service is only obtained once the payload is parsed, so bad requests never create
        // one.
        val service = serviceProvider()
        service.upsertRelationship(context.tenantId, request, context.human.userId)
        // The workspace is read after the upsert, so the response includes the write.
        val workspace = service.workspace(context.tenantId, request.dataMode, context.human.userId)
        call.response.status(HttpStatusCode.Created)
        call.respond(workspace)
    } catch (error: JunoValidationException) {
        // The service's exception chooses the status code.
        call.response.status(HttpStatusCode.fromValue(error.httpStatus))
        call.respond(ErrorResponse("JUNO_VALIDATION_ERROR", error.message))
    } catch (error: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        // Exceptions of any other type are not caught here.
        call.respond(ErrorResponse("JUNO_VALIDATION_ERROR", error.message ?: "Invalid JUNO request"))
    }
}
