/*
 * Removes the agent given by the agentId path parameter from the conversation given by id,
 * answering 204 with no body on success.
 */
package app.host.conversation

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class RemoveMemberRoute(
    private val service: ConversationService
) {
    suspend operator fun invoke(context: RoutingContext) = with(context) {
        val id = call.parameters["id"]!!
        // A missing path parameter makes !! throw before the service runs.
        val agentId = call.parameters["agentId"]!!
        val r = service.removeMember(id, agentId)
        when (r) {
            is ServiceResult.Ok -> call.respond(HttpStatusCode.NoContent)
            is ServiceResult.Failure -> {
                call.response.status(r.toStatus())
                call.respond(r.toErrorResponse())
            }
        }
    }
}
