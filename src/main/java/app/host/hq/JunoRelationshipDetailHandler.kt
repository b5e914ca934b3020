/*
 * Serves one relationship's detail to a caller who passes the HQ access check. It reads the
 * relationshipId path parameter and the mode query, then asks a service obtained through
 * serviceProvider for the detail. The service's validation exceptions become JSON error responses,
 * and any other exception passes up unhandled.
 */
package app.host.hq

import app.host.commercial.JunoDataMode
import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.JunoValidationException
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class JunoRelationshipDetailHandler(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val serviceProvider: () -> JunoRelationshipExecutiveService,
) {
    suspend operator fun invoke(routing: RoutingContext) {
        val call = routing.call
        // A null context ends the handler here, so nothing below runs without a verified tenant.
        val context = requireVerifiedJunoHqContext(call, accessAuthorizer) ?: return
        val relationshipId = routing.call.parameters["relationshipId"]?.trim()
        // Trimming first means an id of only spaces, such as "  ", becomes empty and gets a 400
        // response.
        if (relationshipId.isNullOrBlank()) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "relationshipId is required"))
            return
        }
        val modeParam = call.request.queryParameters["mode"]?.trim()?.uppercase()
        // Any mode other than SANDBOX or ALL_WITH_SANDBOX, after trimming and uppercasing, reads LIVE data.
        val dataMode = if (modeParam == "SANDBOX" || modeParam == "ALL_WITH_SANDBOX") JunoDataMode.SANDBOX else JunoDataMode.LIVE
        try {
            // The tenant comes from the verified context, never from the request, so a lookup
            // stays within the caller's tenant.
            val detail = serviceProvider().relationshipDetail(
                tenantId = context.tenantId,
                relationshipId = relationshipId,
                dataMode = dataMode,
            )
            call.respond(HttpStatusCode.OK, detail)
        } catch (ex: JunoValidationException) {
            // The service's exception sets the status code, so one exception type can produce
            // different HTTP errors.
            call.respond(HttpStatusCode.fromValue(ex.httpStatus), ErrorResponse("JUNO_VALIDATION_ERROR", ex.message))
        } catch (ex: IllegalArgumentException) {
            // A null exception message falls back to a fixed text.
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("JUNO_VALIDATION_ERROR", ex.message ?: "Invalid JUNO request"))
        }
    }
}
