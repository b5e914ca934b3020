package app.host.agent

import app.host.persistence.AgentActionRejectedException
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.SetAgentEnabledRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.setAgentEnabledRoute(service: AgentService) {
    val id = call.parameters["id"] ?: return call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"))
    // An empty or null body is thrown as an untransformable-body error instead of reaching the
    // service as null.
    val request = call.receiveNullable<SetAgentEnabledRequest>()
        ?: throw CannotTransformContentToTypeException(
            typeOf<SetAgentEnabledRequest>(),
        )
    try {
        val profile = service.setEnabled(id, false, request)
        // A null profile means no agent has this id, so it answers 404.
        if (profile == null) call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "Agent not found")) else call.respond(profile)
    } catch (e: AgentActionRejectedException) {
        // Both rejection types take their status from their code; a null message fails
        // requireNotNull.
        call.respond(modelAssignmentFailureStatus(e.code), ErrorResponse(e.code, requireNotNull(e.message)))
    } catch (e: AgentService.ModelAssignmentRejectedException) {
        call.respond(modelAssignmentFailureStatus(e.code), ErrorResponse(e.code, requireNotNull(e.message)))
    }
}
