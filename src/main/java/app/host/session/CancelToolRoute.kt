package app.host.session

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Cancels the tool execution named by the `id` path parameter and responds
 * with its record, or with an error mapped from the runtime's failure code.
 */
internal suspend fun RoutingContext.cancelTool(toolRuntime: ToolRuntime) {
    val id = call.parameters["id"] ?: run {
        // Status is set before responding because respond() sends the body with whatever status
        // the response already holds; without it this error would go out as 200.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
        return
    }
    when (val r = toolRuntime.cancel(id)) {
        is ToolRuntime.Result.Ok -> call.respond(r.value)
        is ToolRuntime.Result.Failure -> {
            // Status comes from the failure code so the same code appears in both the HTTP status
            // and the error body.
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(code = r.code, message = r.message))
        }
    }
}
