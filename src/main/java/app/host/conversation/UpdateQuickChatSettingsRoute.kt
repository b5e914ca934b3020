/*
 * Applies quick chat settings to one conversation, returning the service's result value as the
 * body on success; a failure maps to its status and error body.
 */
package app.host.conversation

import app.shared.contracts.http.UpdateQuickChatSettingsRequest

import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.updateQuickChatSettingsRoute(service: ConversationService) {
    val req = call.receive<UpdateQuickChatSettingsRequest>()
    val id = call.parameters["id"]!!
    when (val result = service.updateQuickChatSettings(id, req)) {
        is ServiceResult.Ok -> call.respond(result.value)
        is ServiceResult.Failure -> {
            call.response.status(result.toStatus())
            call.respond(result.toErrorResponse())
        }
    }
}
