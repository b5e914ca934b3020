/*
 * Passes the path id and request body to the execution service, then responds with its value or
 * with the failure's mapped status and error body.
 */
package app.host.conversation

import app.shared.contracts.http.PostMessageRequest
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.postMessageRoute(execution: ConversationExecutionService) {
    val id = call.parameters["id"]!!
    val req = call.receive<PostMessageRequest>()
    when (val r = execution.postMessage(id, req)) {
        is ServiceResult.Ok -> call.respond(r.value)
        is ServiceResult.Failure -> { call.response.status(r.toStatus()); call.respond(r.toErrorResponse()) }
    }
}
