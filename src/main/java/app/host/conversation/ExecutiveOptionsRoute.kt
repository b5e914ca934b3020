/*
 * Lists Executive options for the conversation in the path id, passing along the optional tenantId
 * query value, and replies with the options or with the failure's status and error body.
 */
package app.host.conversation

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondExecutiveOptions(executiveChatService: ExecutiveChatService?) {
    if (executiveChatService == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        return call.respond(ErrorResponse("UNAVAILABLE", "customer Executive chat authority is unavailable"))
    }
    val id = call.parameters["id"]!!
    // An absent tenantId query parameter reaches the service as null rather than failing the
    // request.
    when (val result = executiveChatService.options(id, call.queryParameters["tenantId"])) {
        is ServiceResult.Ok -> call.respond(result.value)
        is ServiceResult.Failure -> {
            call.response.status(result.toStatus())
            call.respond(result.toErrorResponse())
        }
    }
}
