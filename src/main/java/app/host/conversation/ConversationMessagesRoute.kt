/*
 * Responds with the service's messages for the path id, or with a failure's status and error body.
 */
package app.host.conversation

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondConversationMessages(service: ConversationService) {
    val id = call.parameters["id"]!!
    when (val r = service.listMessages(id)) {
        is ServiceResult.Ok -> call.respond(r.value)
        is ServiceResult.Failure -> {
            // Set before respond, so the error body goes out with this status.
            call.response.status(r.toStatus())
            call.respond(r.toErrorResponse())
        }
    }
}
