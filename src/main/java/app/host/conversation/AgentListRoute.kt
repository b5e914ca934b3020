/*
 * Serves the agent list by asking the conversation service once, then responding with its value or
 * with the failure's mapped status and error body.
 */
package app.host.conversation

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class AgentListRoute(
    private val service: ConversationService,
) {
    suspend operator fun invoke(context: RoutingContext) {
        when (val r = service.listAgents()) {
            is ServiceResult.Ok -> context.call.respond(r.value)
            is ServiceResult.Failure -> context.call.respond(r.toStatus(), r.toErrorResponse())
        }
    }
}
