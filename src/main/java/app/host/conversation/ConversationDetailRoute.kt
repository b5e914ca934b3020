/*
 * Looks up the conversation named by the path id and responds with the service's value on success,
 * or otherwise with the failure's status and error body.
 */
package app.host.conversation

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class ConversationDetailRoute(
    private val service: ConversationService
) {
    suspend operator fun invoke(context: RoutingContext) = with(context) {
        val id = call.parameters["id"]!!
        val r = service.getConversation(id)
        when (r) {
            is ServiceResult.Ok -> call.respond(r.value)
            is ServiceResult.Failure -> {
                call.response.status(r.toStatus())
                call.respond(r.toErrorResponse())
            }
        }
    }
}
