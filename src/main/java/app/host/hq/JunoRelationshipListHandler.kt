/*
 * Returns the relationships of the tenant's workspace to a caller who passes the same HQ access
 * check as the detail route. It parses the mode and maps errors the same way. It also passes the
 * acting user's id to the service.
 */
package app.host.hq

import app.host.commercial.JunoDataMode
import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.JunoValidationException
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class JunoRelationshipListHandler(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val serviceProvider: () -> JunoRelationshipExecutiveService,
) {
    suspend operator fun invoke(routing: RoutingContext) {
        val call = routing.call
        // With a null context the handler returns at once and never calls the service.
        val context = requireVerifiedJunoHqContext(call, accessAuthorizer) ?: return
        val modeParam = call.request.queryParameters["mode"]?.trim()?.uppercase()
        // Trimmed and case-insensitive: " sandbox " and ALL_WITH_SANDBOX select SANDBOX, as on the
        // workspace route, while a missing, blank or unknown mode such as "test" falls back to LIVE.
        val dataMode = if (modeParam == "SANDBOX" || modeParam == "ALL_WITH_SANDBOX") JunoDataMode.SANDBOX else JunoDataMode.LIVE
        try {
            // The service builds the whole workspace for this tenant, mode and user, and only its
            // relationships field is sent back.
            val list = serviceProvider().workspace(
                tenantId = context.tenantId,
                mode = dataMode,
                actorUserId = context.human.userId,
            ).relationships
            call.respond(HttpStatusCode.OK, list)
        } catch (ex: JunoValidationException) {
            // The status code comes from the exception, and the error code stays the same for
            // every validation failure.
            call.respond(HttpStatusCode.fromValue(ex.httpStatus), ErrorResponse("JUNO_VALIDATION_ERROR", ex.message))
        } catch (ex: IllegalArgumentException) {
            // An IllegalArgumentException always gets a 400 response, with a fixed message when
            // the exception has none.
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("JUNO_VALIDATION_ERROR", ex.message ?: "Invalid JUNO request"))
        }
    }
}
