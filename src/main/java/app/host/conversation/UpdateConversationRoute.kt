/*
 * Updates a conversation from the request body and the id path parameter, answering 204 No Content
 * on success or the failure's mapped status with an error body.
 */
package app.host.conversation

import app.shared.contracts.http.UpdateConversationRequest

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.updateConversationRoute(service: ConversationService) {
    val req = call.receive<UpdateConversationRequest>()
    // The `!!` throws when the route supplies no id, after the body has already been received.
    val id = call.parameters["id"]!!
    when (val result = service.updateConversation(id, req)) {
        is ServiceResult.Ok -> call.respond(HttpStatusCode.NoContent)
        is ServiceResult.Failure -> {
            call.response.status(result.toStatus())
            call.respond(result.toErrorResponse())
        }
    }
}
