/*
 * Adds a stakeholder for the verified caller's tenant and replies with that tenant's live
 * workspace. The request is handled in order: check the HQ context, parse the body, add the
 * stakeholder, reload the workspace, then respond 201. RhysRevenueValidationException and
 * IllegalArgumentException become error responses, and any other exception is rethrown.
 */
package app.host.hq

import app.host.commercial.RhysCreateStakeholderRequest
import app.host.commercial.RhysDataMode
import app.host.commercial.RhysRevenueExecutiveService
import app.host.commercial.RhysRevenueValidationException
import app.host.commercial.RhysRevenueWorkspaceState
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondCreateStakeholder(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> RhysRevenueExecutiveService,
) {
    // A null context ends the handler here without this function writing any response.
    val context = call.requireVerifiedRhysHqContext(accessAuthorizer) ?: return
    // Any failure while reading the body is turned into null, so it produces the 400 below instead
    // of propagating.
    val request = runCatching { call.receive<RhysCreateStakeholderRequest>() }.getOrNull()
    if (request == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION_ERROR", "Valid stakeholder payload required"),
        )
        return
    }

    // The success response is sent inside the guarded block so its failures map to error responses as well.
    runCatching {
        // The service is obtained per request inside the guarded block, so an exception from the
        // provider goes through the same error mapping.
        val service = serviceProvider()
        service.addStakeholder(context.tenantId, request, context.human.userId)
        // The workspace is read only after addStakeholder returns, and each call passes a new
        // random id prefixed "rhys-hq-".
        val workspace: RhysRevenueWorkspaceState =
            service.workspace(context.tenantId, RhysDataMode.LIVE, context.human.userId, "rhys-hq-${java.util.UUID.randomUUID()}")
        call.respond(HttpStatusCode.Created, workspace)
    }
        .onFailure { error ->
            when (error) {
                is RhysRevenueValidationException -> call.respond(
                    HttpStatusCode.fromValue(error.httpStatus),
                    ErrorResponse(error.code, error.message),
                )
                is IllegalArgumentException -> call.respond(
                    HttpStatusCode.BadRequest,
                    ErrorResponse("RHYS_VALIDATION_ERROR", error.message ?: "Invalid RHYS request"),
                )
                else -> throw error
            }
        }
}
