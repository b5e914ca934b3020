package app.host.conversation

import app.host.agent.AgentResponseRuntime
import app.shared.contracts.http.CoordinationTurnDto
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Looks up the coordination turn for a trigger message.
 *
 * Returns 503 when no agent runtime is configured, 204 when there is no turn, and otherwise the turn.
 */
internal class CoordinationTurnRoute(private val agentRuntime: AgentResponseRuntime?) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(context: RoutingContext) {
    val runtime = agentRuntime
    if (runtime == null) {
      context.call.response.status(HttpStatusCode.ServiceUnavailable)
      context.call.respond(ErrorResponse("UNAVAILABLE", "agent runtime not configured"))
      return
    }
    // The path must bind triggerMessageId, otherwise this throws rather than returning 204.
    val triggerMessageId = context.call.parameters["triggerMessageId"]!!
    val response: CoordinationTurnDto? = runtime.coordinationTurn(triggerMessageId)
    if (response == null) {
      // No turn is reported as an empty 204 rather than 404, so callers treat absence as a normal
      // result.
      context.call.respond(HttpStatusCode.NoContent)
      return
    }
    context.call.respond(response)
  }
}
