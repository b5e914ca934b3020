package app.host.conversation

import app.host.agent.AgentResponseRuntime
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Looks up an agent run by conversation id and run id.
 *
 * Returns 503 when no agent runtime is configured, 404 when the run is unknown, and otherwise the run record.
 */
internal class AgentRunRoute(private val agentRuntime: AgentResponseRuntime?) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(context: RoutingContext) {
    // The nullable runtime is read into a local once so the null check smart-casts it for the rest
    // of the call.
    val runtime = agentRuntime
    if (runtime == null) {
      context.call.response.status(HttpStatusCode.ServiceUnavailable)
      context.call.respond(ErrorResponse("UNAVAILABLE", "agent runtime not configured"))
      return
    }
    // The route pattern must declare both path parameters; a missing one throws here instead of
    // answering 404.
    val conversationId = context.call.parameters["id"]!!
    val runId = context.call.parameters["runId"]!!
    val response: AgentRunDto? = runtime.getRun(conversationId, runId)
    if (response == null) {
      // Status is set before respond so the error body is sent with 404 rather than the default
      // 200.
      context.call.response.status(HttpStatusCode.NotFound)
      context.call.respond(ErrorResponse("NOT_FOUND", "agent response not found"))
      return
    }
    context.call.respond(response)
  }
}
