/*
 * Adds an agent, named in the request body, to the conversation whose id is in the path, answering
 * 204 on success or else the failure's mapped status and error body.
 */
package app.host.conversation

import app.shared.contracts.http.AddMemberRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class AddMemberRoute(
    private val service: ConversationService
) {
    suspend operator fun invoke(context: RoutingContext) = with(context) {
        val req = call.receive<AddMemberRequest>()
        val id = call.parameters["id"]!!
        val r = service.addMember(id, req.agentId)
        when (r) {
            is ServiceResult.Ok -> call.respond(HttpStatusCode.NoContent)
            is ServiceResult.Failure -> {
                // The status is set before respond so that the error body is sent with it.
                call.response.status(r.toStatus())
                call.respond(r.toErrorResponse())
            }
        }
    }
}
