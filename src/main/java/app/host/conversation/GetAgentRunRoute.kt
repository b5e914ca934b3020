package app.host.conversation

import app.host.agent.AgentResponseRuntime
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * GET handler for the conversation's active agent run snapshot, or `204` when
 * nothing is in flight; `503` without an agent runtime.
 */
internal suspend fun RoutingContext.getAgentRun(agentRuntime: AgentResponseRuntime?) {
    val id = call.parameters["id"]!!
    // Unlike the stop handler, no body is read, so a missing runtime answers 503 at once.
    val runtime = agentRuntime ?: return call.respond(
        HttpStatusCode.ServiceUnavailable, ErrorResponse("UNAVAILABLE", "agent runtime not configured"),
    )
    val run = runtime.activeRun(id)
    // A null snapshot means nothing is in flight and is answered with an empty 204, not 404.
    if (run != null) call.respond(run) else call.respond(HttpStatusCode.NoContent)
}
