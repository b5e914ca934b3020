/*
 * Registers the REST endpoints under /api for instructions, questions, coordination, activity,
 * agent availability and agent runs, and passes the same OrchestrationService to every handler.
 * Creating an instruction and reading a single instruction are handled inline here. The other
 * endpoints hand the call context to extension functions or handler objects. Service failures
 * carry a string code that statusCodeFor turns into an HTTP status, which is set on the response
 * before the ErrorResponse body is sent.
 */
package app.host.orchestration

import app.shared.contracts.http.CreateInstructionRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.InstructionResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * Interactive orchestration and coordination REST routes, backed by [OrchestrationService].
 *
 * Status mapping: `VALIDATION` -> 400, `NOT_FOUND` -> 404, `CONFLICT`/`STATE_CONFLICT`/
 * `LIMIT_EXCEEDED`/`CAPABILITY`/`AGENT_DISABLED` -> 409, `UNAVAILABLE` -> 503, else 500 - all via
 * the typed [ErrorResponse] envelope.
 */
fun Routing.orchestrationRoutes(service: OrchestrationService) = route("/api") {

    route("/instructions") {
        // Creates an instruction; a non-blank idempotencyKey is required.
        post {
            val req = call.receive<CreateInstructionRequest>()
            // This check runs before the service is called, so a blank key (empty or whitespace
            // only) gets a 400 and never reaches createInstruction.
            if (req.idempotencyKey.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ErrorResponse("VALIDATION", "idempotencyKey is required"))
                return@post
            }
            // An Ok result sends its value with the default 200 status, and a Failure result sends
            // its own code and message.
            when (val r = service.createInstruction(req)) {
                is OrchestrationService.InstructionResult.Ok -> call.respond(r.value)
                is OrchestrationService.InstructionResult.Failure -> {
                    // For example, a Failure with code "LIMIT_EXCEEDED" yields 409, and a code not
                    // listed in statusCodeFor yields 500.
                    call.response.status(statusCodeFor(r.code))
                    call.respond(ErrorResponse(r.code, r.message))
                }
            }
        }

        // Reads a single instruction by id.
        get("{id}") {
            val id = call.parameters["id"] ?: run {
                call.response.status(HttpStatusCode.BadRequest)
                return@get call.respond(ErrorResponse("VALIDATION", "id is required"))
            }
            val instr = service.instructionById(id)
            // A null lookup means there is no such instruction, so the route answers 404 instead
            // of sending an empty body.
            if (instr == null) {
                call.response.status(HttpStatusCode.NotFound)
                return@get call.respond(ErrorResponse("NOT_FOUND", "instruction not found"))
            }
            call.respond(instr)
        }

        post("{id}/pause") { pauseInstruction(service) }

        post("{id}/resume") { resumeInstruction(service) }

        post("{id}/cancel") { cancelInstruction(service) }

        post("{id}/reassign") { reassignInstruction(service) }

        post("{id}/delegate") { handleDelegationPost(service) }
    }

    // Instructions belonging to a conversation.
    get("/conversations/{cid}/instructions") { handleConversationInstructions(service) }

    // Open questions and answering them.
    route("/questions") {
        get("open") { handleOpenQuestions(service) }
        // A new handler object is built for each request and then invoked with the current call
        // context.
        post("{id}/answer") { AnswerQuestionHandler(service)(this) }
    }

    get("/conversations/{cid}/coordination") { CoordinationHandler(service)(this) }

    // Per-conversation activity feed.
    get("/conversations/{cid}/activity") { ActivityHandler(service)(this) }

    get("/activity/actionable") { ActionableActivityHandler(service)(this) }

    get("/agents/{id}/availability") { agentAvailabilityRoute(service) }

    // Agent-run actions sit under their own /api/agent-runs prefix, separate from the instruction
    // reassign endpoint.
    route("/agent-runs") {
        post("{id}/reassign") { reassignAgentRunRoute(service) }
        post("{id}/heartbeat") { agentHeartbeatRoute(service) }
    }
}

/**
 * Matching is exact and case-sensitive, so "not_found" falls through to 500, and any new code must
 * be added here or it also maps to 500.
 */
internal fun statusCodeFor(code: String): HttpStatusCode =
    when (code) {
        "VALIDATION" -> HttpStatusCode.BadRequest
        "NOT_FOUND" -> HttpStatusCode.NotFound
        "UNAVAILABLE" -> HttpStatusCode.ServiceUnavailable
        "LIMIT_EXCEEDED", "CAPABILITY", "CONFLICT", "STATE_CONFLICT", "AGENT_DISABLED" -> HttpStatusCode.Conflict
        else -> HttpStatusCode.InternalServerError
    }
