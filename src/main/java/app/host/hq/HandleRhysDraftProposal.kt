/*
 * Drafts a revenue proposal for a verified HQ caller, then answers 201 Created with the tenant's
 * live workspace as read after the write. Service validation failures keep their own status and
 * code, and argument errors become 400.
 */
package app.host.hq

import app.host.commercial.RhysDataMode
import app.host.commercial.RhysDraftProposalRequest
import app.host.commercial.RhysRevenueExecutiveService
import app.host.commercial.RhysRevenueValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun handleRhysDraftProposal(
    routing: RoutingContext,
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> RhysRevenueExecutiveService
) {
    val call = routing.call
    // A null context ends the handler here, so nothing below runs for unverified callers.
    val context = call.requireVerifiedRhysHqContext(accessAuthorizer) ?: return
    // Any body that fails to parse becomes null, so the client gets 400 instead of an uncaught
    // exception.
    val request = runCatching { call.receive<RhysDraftProposalRequest>() }.getOrNull() ?: run {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "Valid proposal payload required"))
        return
    }
    try {
        val service = serviceProvider()
        service.draftProposal(
            tenantId = context.tenantId,
            request = request,
            actorId = context.human.userId
        )
        // Each workspace read gets a fresh random correlation id.
        val workspace = service.workspace(
            tenantId = context.tenantId,
            dataMode = RhysDataMode.LIVE,
            actorId = context.human.userId,
            correlationId = "rhys-hq-${java.util.UUID.randomUUID()}",
        )
        call.respond(HttpStatusCode.Created, workspace)
    } catch (ex: RhysRevenueValidationException) {
        // The exception supplies its own status, so the service decides the response code.
        call.respond(HttpStatusCode.fromValue(ex.httpStatus), ErrorResponse(ex.code, ex.message))
    } catch (ex: IllegalArgumentException) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("RHYS_VALIDATION_ERROR", ex.message ?: "Invalid RHYS request"))
    }
}
