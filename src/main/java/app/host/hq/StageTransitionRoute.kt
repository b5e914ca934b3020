/*
 * Moves one opportunity to a new stage for an HQ caller. It checks HQ access, then the path id and
 * the request body, applies the transition through the service, and replies with a newly loaded
 * live workspace. Validation errors are answered with an error body and either a 400 or the status
 * carried by the exception.
 */
package app.host.hq

import app.host.commercial.RhysDataMode
import app.host.commercial.RhysRevenueExecutiveService
import app.host.commercial.RhysRevenueValidationException
import app.host.commercial.RhysTransitionStageRequest
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class StageTransitionRoute(private val accessAuthorizer: HqAccessAuthorizer, private val serviceProvider: () -> RhysRevenueExecutiveService) {
    suspend fun handle(context: RoutingContext) {
        val call = context.call
        // When access is not verified the helper yields null, and the handler stops without
        // sending its own response.
        val hqContext = call.requireVerifiedRhysHqContext(accessAuthorizer) ?: return
        val opportunityId = call.parameters["opportunityId"]?.trim()
        if (opportunityId.isNullOrBlank()) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "opportunityId is required"))
            return
        }
        // Any failure to read the body is turned into null, so it is answered with a 400 instead
        // of being thrown.
        val request = runCatching { call.receive<RhysTransitionStageRequest>() }.getOrNull()
        if (request == null) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "Valid stage transition payload required"))
            return
        }
        try {
            // The service comes from the provider on every request.
            val service = serviceProvider()
            service.transitionOpportunityStage(hqContext.tenantId, opportunityId, request, hqContext.human.userId)
            // The workspace is read after the transition so the response shows the new stage, with
            // a fresh random id for this load.
            val state = service.workspace(hqContext.tenantId, RhysDataMode.LIVE, hqContext.human.userId, "rhys-hq-${java.util.UUID.randomUUID()}")
            call.respond(HttpStatusCode.OK, state)
        } catch (ex: RhysRevenueValidationException) {
            // The exception's status picks the code: for example, 404 is sent as NotFound.
            call.respond(HttpStatusCode.fromValue(ex.httpStatus), ErrorResponse(ex.code, ex.message))
        } catch (ex: IllegalArgumentException) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("RHYS_VALIDATION_ERROR", ex.message ?: "Invalid RHYS request"))
        }
    }
}
