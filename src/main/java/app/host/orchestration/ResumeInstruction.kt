/*
 * Mirrors the pause handler for resuming an instruction by taking the id from the path and the
 * body as ResumeInstructionRequest, calling OrchestrationService.resume, and mapping an Ok result
 * to its value and a Failure to a status and ErrorResponse.
 */
package app.host.orchestration

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ResumeInstructionRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.resumeInstruction(service: OrchestrationService) {
    val id = call.parameters["id"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
        return
    }
    // A null body is turned into the conversion exception rather than passed to the service.
    val req = call.receiveNullable<ResumeInstructionRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<ResumeInstructionRequest>())
    when (val r = service.resume(req, id)) {
        is OrchestrationService.InstructionResult.Ok ->
            call.respond(r.value)
        is OrchestrationService.InstructionResult.Failure -> {
            // statusCodeFor picks the HTTP status from the failure code, and it must be applied
            // before respond writes the body.
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(code = r.code, message = r.message))
        }
    }
}
