/*
 * Sends only the observability part of the tenant's live JUNO workspace to a verified HQ caller.
 * The service builds the whole workspace, and this handler replies with just that section and
 * status 200. Validation failures become an ErrorResponse with code JUNO_VALIDATION_ERROR.
 */
package app.host.hq

import app.host.commercial.JunoDataMode
import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.JunoValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.respondJunoObservability(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> JunoRelationshipExecutiveService,
) {
    // A null context ends the handler at once; nothing below runs and this function sends no reply
    // of its own.
    val context = requireVerifiedJunoHqContext(call, accessAuthorizer) ?: return
    try {
        // The mode is fixed to LIVE, and no correlationId is passed, so the service's default for
        // it applies.
        val observability = serviceProvider().workspace(
            tenantId = context.tenantId,
            mode = JunoDataMode.LIVE,
            actorUserId = context.human.userId,
        ).observability
        call.response.status(HttpStatusCode.OK)
        call.respond(observability)
    } catch (error: JunoValidationException) {
        // The exception's own httpStatus sets the reply code, so it need not be 400.
        call.response.status(HttpStatusCode.fromValue(error.httpStatus))
        call.respond(ErrorResponse("JUNO_VALIDATION_ERROR", error.message))
    } catch (error: IllegalArgumentException) {
        // A message may be null here, hence the fallback text.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("JUNO_VALIDATION_ERROR", error.message ?: "Invalid JUNO request"))
    }
}
