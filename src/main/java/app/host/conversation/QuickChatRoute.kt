/*
 * Reports the active Quick Chat run of a conversation after checking, in order, that the runtime
 * is configured, the conversation exists and its mode is QUICK_CHAT.
 */
package app.host.conversation

import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.quickChatRoute(
    quickChatRuntime: QuickChatResponseRuntime?,
    service: ConversationService,
) {
    val runtime = quickChatRuntime
    // A null runtime makes every call answer 503 before the id is read or the conversation looked
    // up.
    if (runtime == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(ErrorResponse("UNAVAILABLE", "Quick Chat execution is not configured"))
        return
    }
    val id = call.parameters["id"]!!
    when (val conversation = service.getConversation(id)) {
        is ServiceResult.Failure -> {
            call.response.status(conversation.toStatus())
            call.respond(conversation.toErrorResponse())
            return
        }

        is ServiceResult.Ok -> {
            // An existing conversation in another mode gets 409, so the runtime is never queried
            // for it.
            if (conversation.value.mode != ConversationMode.QUICK_CHAT) {
                call.response.status(HttpStatusCode.Conflict)
                call.respond(ErrorResponse("STATE_CONFLICT", "conversation is not a Quick Chat"))
                return
            }
        }
    }
    val run = runtime.activeRun(id)
    // No active run yields 204 with no body rather than an error.
    if (run == null) {
        call.respond(HttpStatusCode.NoContent)
    } else {
        call.respond(run)
    }
}
