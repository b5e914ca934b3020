/*
 * Reads the conversation id from the path and a start request from the body, then delegates to the
 * agent runtime's start call. Each start result becomes an HTTP response: new and existing runs
 * return the run id with a status, and other outcomes return an error body. The idempotency key is
 * checked before the runtime, so a blank key gets 400 even when no runtime is configured.
 */
package app.host.conversation

import app.host.agent.AgentResponseRuntime
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.StartAgentResponseRequest
import app.shared.contracts.http.StartAgentResponseResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Starts an agent response run for the conversation `id`. Returns the runId + status;
 * a run already started for the same `idempotencyKey` is returned with its current status.
 */
internal suspend fun RoutingContext.startAgentResponse(
    agentRuntime: AgentResponseRuntime?,
) {
    // Assumes the route binds `id`; otherwise the non-null assertion throws.
    val id = call.parameters["id"]!!
    val req = call.receive<StartAgentResponseRequest>()
    // Blank covers both empty and whitespace-only keys.
    if (req.idempotencyKey.isBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION", "idempotencyKey is required"),
        )
        return
    }
    val runtime = agentRuntime
    // No configured runtime means every valid request gets 503.
    if (runtime == null) {
        call.respond(
            HttpStatusCode.ServiceUnavailable,
            ErrorResponse("UNAVAILABLE", "agent runtime not configured"),
        )
        return
    }
    // A new run is reported as STREAMING without asking the runtime. For AccessDenied, the HTTP
    // code comes from the result, so a status of 403 maps to Forbidden.
    when (
        val r =
            runtime.start(
                conversationId = id,
                triggerMessageId = req.triggerMessageId,
                assignedAgentId = req.assignedAgentId,
                idempotencyKey = req.idempotencyKey,
            )
    ) {
        is AgentResponseRuntime.StartResult.Started ->
            call.respond(StartAgentResponseResponse(r.runId, AgentRunStatusDto.STREAMING))
        is AgentResponseRuntime.StartResult.AlreadyStarted ->
            call.respond(StartAgentResponseResponse(r.runId, r.status))
        is AgentResponseRuntime.StartResult.Rejected ->
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", r.reason))
        is AgentResponseRuntime.StartResult.NotFound ->
            call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", r.reason))
        is AgentResponseRuntime.StartResult.AccessDenied ->
            call.respond(HttpStatusCode.fromValue(r.status), ErrorResponse(r.code, r.reason))
    }
}
