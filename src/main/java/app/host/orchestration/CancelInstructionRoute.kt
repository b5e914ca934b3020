/*
 * Handles a cancel request for one instruction: checks the path id, reads the body, passes both to
 * the orchestration service and turns its result into an HTTP reply.
 */
package app.host.orchestration

import app.shared.contracts.http.CancelInstructionRequest
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.cancelInstruction(service: OrchestrationService) {
    val id = call.parameters["id"]
    // A missing id gets a 400 VALIDATION error before the body is read or the service is called.
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    val req = call.receive<CancelInstructionRequest>()
    when (val r = service.cancel(req, id)) {
        is OrchestrationService.InstructionResult.Ok -> call.respond(r.value)
        is OrchestrationService.InstructionResult.Failure -> {
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
