/*
 * Serves HTTP endpoints that read, start and stop the execution of one instruction, found by the
 * id path segment, and hands the work to InstructionExecutionService. Each handler runs inside
 * executionResponse, which turns denial exceptions and IllegalArgumentException into ErrorResponse
 * bodies with a matching status. Handlers set the status before responding, so it is sent with the
 * body.
 */
package app.host.orchestration

import app.host.account.PersonalExecutionDeniedException
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ExecuteInstructionRequest
import app.shared.contracts.http.InstructionExecutionResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * The route template binds {id}, so the checkNotNull calls on that parameter hold for every
 * matched request.
 */
fun Routing.instructionExecutionRoutes(
    service: InstructionExecutionService,
): Route = route("/api/instructions/{id}/execution") {
    get {
        call.executionResponse {
            val id = checkNotNull(call.parameters["id"])
            val execution = service.get(id)
            // A null result means the service has no execution for this id, so the caller gets 404
            // with NOT_FOUND.
            if (execution == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(
                    ErrorResponse(
                        code = "NOT_FOUND",
                        message = "no execution has been started",
                    ),
                )
            } else {
                call.respond(execution)
            }
        }
    }

    post {
        call.executionResponse {
            val id = checkNotNull(call.parameters["id"])
            val request = call.receive<ExecuteInstructionRequest>()
            val response: InstructionExecutionResponse = service.execute(id, request)
            call.response.status(HttpStatusCode.Accepted)
            call.respond(response)
        }
    }

    post("stop") {
        call.executionResponse {
            val id = checkNotNull(call.parameters["id"])
            service.stop(id)
            call.response.status(HttpStatusCode.Accepted)
            // Reads the execution back after stopping; if none exists, checkNotNull throws an
            // IllegalStateException, which executionResponse does not map.
            call.respond(checkNotNull(service.get(id)))
        }
    }
}

// Runs the action and turns denials and validation failures into error responses.
private suspend fun ApplicationCall.executionResponse(
    action: suspend () -> Unit,
) {
    try {
        action()
    } catch (denied: InstructionExecutionDenied) {
        // The exception carries its own numeric status, so a value of 403 becomes
        // HttpStatusCode.Forbidden.
        response.status(HttpStatusCode.fromValue(denied.status))
        respond(ErrorResponse(denied.code, denied.message ?: ""))
    } catch (denied: PersonalExecutionDeniedException) {
        response.status(HttpStatusCode.fromValue(denied.status))
        respond(ErrorResponse(denied.code, denied.message))
    } catch (invalid: IllegalArgumentException) {
        response.status(HttpStatusCode.BadRequest)
        respond(
            ErrorResponse(
                code = "VALIDATION",
                message = invalid.message ?: "invalid execution request",
            ),
        )
    }
}
