/*
 * Reads a CreateAssignmentRequest, passes it to ModuleService.createAssignment and responds with
 * the created assignment. An IllegalArgumentException from the service becomes a 400 VALIDATION
 * ErrorResponse, and an IllegalStateException becomes a 409 CONFLICT ErrorResponse.
 */
package app.host.module

import app.shared.contracts.http.AgentModuleAssignmentDto
import app.shared.contracts.http.CreateAssignmentRequest
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlin.reflect.typeOf

suspend fun RoutingContext.createAssignmentRoute(service: ModuleService) {
    // A missing body is thrown outside the try, so it escapes the 400/409 mapping below.
    val req = call.receiveNullable<CreateAssignmentRequest>() ?: throw CannotTransformContentToTypeException(typeOf<CreateAssignmentRequest>())
    try {
        call.respond<AgentModuleAssignmentDto>(service.createAssignment(req))
    } catch (e: IllegalArgumentException) {
        val message = e.message ?: "invalid request"
        call.response.status(HttpStatusCode.BadRequest); call.respond(ErrorResponse("VALIDATION", message))
    } catch (e: IllegalStateException) {
        // Subclasses such as ProviderNotConfiguredException also land here.
        val message = e.message ?: "conflict"
        call.response.status(HttpStatusCode.Conflict); call.respond(ErrorResponse("CONFLICT", message))
    }
}
