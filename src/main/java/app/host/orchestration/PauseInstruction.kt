/*
 * Handles a pause request for one instruction by reading the id path parameter and the request
 * body and passing both to OrchestrationService.pause, then replies with the result value or with
 * an ErrorResponse carrying the failure code and message.
 */
package app.host.orchestration

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.PauseInstructionRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.pauseInstruction(service: OrchestrationService) {
    val id = call.parameters["id"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
        return
    }
    // A missing body comes back as null, and throwing makes it fail the same way as a body that
    // cannot be converted to the request type.
    val req = call.receiveNullable<PauseInstructionRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<PauseInstructionRequest>())
    when (val r = service.pause(req, id)) {
        is OrchestrationService.InstructionResult.Ok ->
            call.respond(r.value)
        is OrchestrationService.InstructionResult.Failure -> {
            // The status is set before respond so that the error body is sent with it.
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(code = r.code, message = r.message))
        }
    }
}
