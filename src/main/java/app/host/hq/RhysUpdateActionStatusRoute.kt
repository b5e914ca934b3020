/*
 * Changes the status of one action for the verified caller's tenant, then responds with a freshly
 * built live workspace. Steps run in order: check HQ access, require an actionId, read the body,
 * apply the update, rebuild the workspace. Service validation errors keep their own HTTP status
 * and code, and argument errors become 400.
 */
package app.host.hq

import app.host.commercial.RhysDataMode
import app.host.commercial.RhysRevenueExecutiveService
import app.host.commercial.RhysRevenueValidationException
import app.host.commercial.RhysUpdateActionStatusRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RhysUpdateActionStatusRoute(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val serviceProvider: () -> RhysRevenueExecutiveService,
) {
    suspend fun RoutingContext.handle() {
        // A null context ends the handler here, and this method writes nothing further.
        val context = call.requireVerifiedRhysHqContext(accessAuthorizer) ?: return
        val actionId = call.parameters["actionId"]?.trim()
        // Trimming first means a whitespace-only id such as "  " is rejected along with a missing
        // one.
        if (actionId.isNullOrBlank()) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION_ERROR", message = "actionId is required"))
            return
        }

        // A body that cannot be read or converted counts as a missing payload.
        val request = runCatching { call.receive<RhysUpdateActionStatusRequest>() }.getOrNull()
        if (request == null) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION_ERROR", message = "Valid action status payload required"))
            return
        }

        try {
            // The service is obtained only after all input checks have passed.
            val service = serviceProvider()
            service.updateActionStatus(context.tenantId, actionId, request, context.human.userId)
            // The workspace is read after the update so the response shows the new status, and
            // each call gets a fresh "rhys-hq-" id.
            val workspace = service.workspace(context.tenantId, RhysDataMode.LIVE, context.human.userId, "rhys-hq-${java.util.UUID.randomUUID()}")
            call.respond(HttpStatusCode.OK, workspace)
        } catch (ex: RhysRevenueValidationException) {
            call.respond(
                HttpStatusCode.fromValue(ex.httpStatus),
                ErrorResponse(code = ex.code, message = ex.message),
            )
        } catch (ex: IllegalArgumentException) {
            // An exception without a message falls back to the fixed text.
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse(code = "RHYS_VALIDATION_ERROR", message = ex.message ?: "Invalid RHYS request"),
            )
        }
    }
}
