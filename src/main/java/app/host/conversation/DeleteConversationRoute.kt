/*
 * Deletes a conversation named by the id path parameter using the request body, optionally through
 * the quick chat runtime, and answers 204 on success or the failure's mapped status and error
 * body.
 */
package app.host.conversation

import app.shared.contracts.http.DeleteConversationRequest

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.deleteConversationRoute(
    service: ConversationService,
    quickChatRuntime: QuickChatResponseRuntime?,
) {
    val id = call.parameters["id"]!!
    val request = call.receive<DeleteConversationRequest>()
    // Deferred as a lambda so the same deletion can be handed to the runtime or called directly.
    val doDelete = { service.deleteConversation(id, request) }
    // Deletes directly when there is no runtime or it yields no result.
    val result = quickChatRuntime?.whileInactive(id, doDelete) ?: doDelete()
    when (result) {
        is ServiceResult.Ok -> call.respond(HttpStatusCode.NoContent)
        is ServiceResult.Failure -> {
            // Status is set before responding so the error body carries it.
            call.response.status(result.toStatus())
            call.respond(result.toErrorResponse())
        }
    }
}
