/*
 * Handles a reassign request for one instruction in the same steps as cancel: it checks the path
 * id, reads the body and returns the service's Ok value or Failure error.
 */
package app.host.orchestration

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ReassignInstructionRequest

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.reassignInstruction(service: OrchestrationService) {
    val id = call.parameters["id"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    val req = call.receive<ReassignInstructionRequest>()
    when (val r = service.reassign(req, id)) {
        is OrchestrationService.InstructionResult.Ok -> call.respond(r.value)
        is OrchestrationService.InstructionResult.Failure -> {
            // The status is set before responding, so the error body goes out under the code that
            // statusCodeFor picks for this failure.
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
