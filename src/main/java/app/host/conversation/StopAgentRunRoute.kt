package app.host.conversation

import app.host.agent.AgentResponseRuntime
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.StopAgentResponseRequest

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * POST handler that stops the conversation's in-flight agent run: 204 when
 * cancelled, 202 while stopping, 409 if the run is already terminal, 404 if the
 * run is not found, 400 if the stop is rejected, and 503 without an agent runtime.
 */
internal suspend fun RoutingContext.stopAgentRun(agentRuntime: AgentResponseRuntime?) {
    // The non-null assertion relies on the route path always declaring an id segment.
    val id = call.parameters["id"]!!
    // The body is read before the runtime check, so a malformed body fails before any 503 is sent,
    // even when no runtime is configured.
    val req = call.receive<StopAgentResponseRequest>()
    val runtime = agentRuntime
    if (runtime == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        return call.respond(ErrorResponse("UNAVAILABLE", "agent runtime not configured"))
    }
    // The conversation id, run id and idempotency key all go to the runtime; which result comes
    // back for a repeated key is decided there.
    when (val r = runtime.stop(id, req.agentRunId, req.idempotencyKey)) {
        is AgentResponseRuntime.StopResult.Cancelled ->
            call.respond(HttpStatusCode.NoContent)
        is AgentResponseRuntime.StopResult.Stopping ->
            call.respond(HttpStatusCode.Accepted)
        is AgentResponseRuntime.StopResult.AlreadyTerminal -> {
            // The status is set before respond, so the error body goes out as 409 rather than the
            // default 200.
            call.response.status(HttpStatusCode.Conflict)
            call.respond(ErrorResponse("STATE_CONFLICT", "run already terminal: ${r.status}"))
        }
        is AgentResponseRuntime.StopResult.NotFound -> {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ErrorResponse("NOT_FOUND", "run not found"))
        }
        is AgentResponseRuntime.StopResult.Rejected -> {
            call.response.status(HttpStatusCode.BadRequest)
            // The runtime's rejection reason is passed to the client verbatim as the message.
            call.respond(ErrorResponse("VALIDATION", r.reason))
        }
    }
}
