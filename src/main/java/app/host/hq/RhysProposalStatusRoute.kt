/*
 * Changes a proposal's status for a verified HQ caller, then answers with a freshly loaded live
 * workspace. The path id and the body are checked first, and validation errors from the service
 * become error responses.
 */
package app.host.hq

import app.host.commercial.RhysDataMode
import app.host.commercial.RhysRevenueExecutiveService
import app.host.commercial.RhysRevenueValidationException
import app.host.commercial.RhysUpdateProposalStatusRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.respondProposalStatus(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> RhysRevenueExecutiveService,
) {
    // When no verified context comes back, the route returns without writing a response of its
    // own.
    val context = call.requireVerifiedRhysHqContext(accessAuthorizer) ?: return
    // Trimming first means an id made only of spaces is rejected as blank.
    val proposalId = call.parameters["proposalId"]?.trim()
    if (proposalId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "proposalId is required"))
        return
    }
    // Any body that cannot be read as a status request is treated as missing.
    val request = runCatching {
        call.receiveNullable<RhysUpdateProposalStatusRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<RhysUpdateProposalStatusRequest>())
    }.getOrNull()
    if (request == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "Valid proposal status payload required"))
        return
    }
    try {
        val service = serviceProvider()
        service.updateProposalStatus(context.tenantId, proposalId, request, context.human.userId)
        // After the update, the whole workspace is read in LIVE mode, with a new random id string
        // for each call.
        val state = service.workspace(context.tenantId, RhysDataMode.LIVE, context.human.userId, "rhys-hq-${java.util.UUID.randomUUID()}")
        call.response.status(HttpStatusCode.OK)
        call.respond(state)
    } catch (ex: RhysRevenueValidationException) {
        // The exception's own number sets the status, so 409 becomes Conflict.
        call.response.status(HttpStatusCode.fromValue(ex.httpStatus))
        call.respond(ErrorResponse(ex.code, ex.message))
    } catch (ex: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("RHYS_VALIDATION_ERROR", ex.message ?: "Invalid RHYS request"))
    }
}
