/*
 * Joins an Executive to the conversation named by the path id through the chat service, and
 * replies with the result or with the failure's status and error body.
 */
package app.host.conversation

import app.shared.contracts.http.BringExecutiveRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondExecutiveJoin(executiveChatService: ExecutiveChatService?) {
    // A null service answers 503 before the request body is read, so nothing is received or
    // joined.
    if (executiveChatService == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        return call.respond(ErrorResponse("UNAVAILABLE", "customer Executive chat authority is unavailable"))
    }
    val id = call.parameters["id"]!!
    val request = call.receive<BringExecutiveRequest>()
    when (val result = executiveChatService.join(id, request)) {
        is ServiceResult.Ok -> call.respond(result.value)
        is ServiceResult.Failure -> {
            call.response.status(result.toStatus())
            call.respond(result.toErrorResponse())
        }
    }
}
