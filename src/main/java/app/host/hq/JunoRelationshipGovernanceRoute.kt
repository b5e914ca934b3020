/*
 * Handles a request that changes one relationship's governance settings. It checks HQ access,
 * validates the path id and the body, applies the update through the executive service, and then
 * returns the tenant's workspace. Service validation errors become error responses.
 */
package app.host.hq

import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.JunoUpdateRelationshipGovernanceRequest
import app.host.commercial.JunoValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Updates a relationship's governance settings for the verified HQ context and
 * responds with the refreshed relationship workspace.
 */
suspend fun RoutingContext.handleJunoRelationshipGovernanceUpdate(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> JunoRelationshipExecutiveService
) {
    // A null context ends the handler here, and this function sends no response of its own.
    val context = requireVerifiedJunoHqContext(call, accessAuthorizer) ?: return
    // Trimming means an id of only spaces, such as "  ", counts as blank and is rejected.
    val relationshipId = call.parameters["relationshipId"]?.trim()
    if (relationshipId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "relationshipId is required"))
        return
    }
    // Any failure to read or parse the body becomes null, so a malformed payload gets a 400
    // instead of an exception.
    val request = runCatching { call.receive<JunoUpdateRelationshipGovernanceRequest>() }.getOrNull()
        ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("VALIDATION_ERROR", "Valid relationship governance payload required"))
            return
        }
    try {
        val service = serviceProvider()
        service.updateRelationshipGovernance(context.tenantId, relationshipId, request, context.human.userId)
        // The workspace is built after the update so that it shows the change. It uses the
        // dataMode from the request.
        call.respond(HttpStatusCode.OK, service.workspace(context.tenantId, request.dataMode, context.human.userId))
    } catch (e: JunoValidationException) {
        // The exception supplies the status code, so an httpStatus of 404 produces Not Found.
        call.response.status(HttpStatusCode.fromValue(e.httpStatus))
        call.respond(ErrorResponse("JUNO_VALIDATION_ERROR", e.message))
    } catch (e: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        // Other argument errors also map to 400, with a fallback message when the exception has
        // none.
        call.respond(ErrorResponse("JUNO_VALIDATION_ERROR", e.message ?: "Invalid JUNO request"))
    }
}
