/*
 * Handles a request to test one agent: it checks the path id and JSON body, calls
 * AgentService.testAgent, and maps the outcome to a response. A null result becomes 404, and both
 * rejection exceptions become an ErrorResponse whose status modelAssignmentFailureStatus picks
 * from the exception's code.
 */
package app.host.agent

import app.host.persistence.AgentActionRejectedException
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.TestAgentRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

internal class TestAgentHandler(private val service: AgentService) {
    suspend operator fun invoke(context: RoutingContext) {
        val call = context.call
        // A missing id answers 400 and returns at once, so the service is never called.
        val id = call.parameters["id"] ?: return call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION", "id is required"),
        )
        // A null body fails the same way as a body that cannot be converted to TestAgentRequest.
        val request = call.receiveNullable<TestAgentRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<TestAgentRequest>())
        // Blank covers empty and whitespace-only keys, so "  " is rejected with 400 before any
        // service call.
        if (request.idempotencyKey.isBlank()) {
            return call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse("VALIDATION", "idempotencyKey is required"),
            )
        }
        try {
            val result = service.testAgent(id, request)
            if (result == null) {
                call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "Agent not found"))
            } else {
                call.respond(result)
            }
        } catch (error: AgentActionRejectedException) {
            call.respond(
                modelAssignmentFailureStatus(error.code),
                ErrorResponse(error.code, requireNotNull(error.message)),
            )
        } catch (error: AgentService.ModelAssignmentRejectedException) {
            call.respond(
                modelAssignmentFailureStatus(error.code),
                ErrorResponse(error.code, requireNotNull(error.message)),
            )
        }
    }
}
