/*
 * Handles a request for one Quick Chat run by its thread and run id. With no runtime configured it
 * answers 503 with an UNAVAILABLE error; otherwise the runtime's result picks the reply, either
 * the run itself or the failure's status and error body.
 */
package app.host.conversation

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.getQuickChatRun(quickChatRuntime: QuickChatResponseRuntime?) {
    val runtime = quickChatRuntime
    if (runtime == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(
            ErrorResponse(
                code = "UNAVAILABLE",
                error = "Quick Chat execution is not configured",
            ),
        )
        return
    }
    // The `!!` throws if the matched route supplies no "id" or "runId" parameter.
    val threadId = call.parameters["id"]!!
    val runId = call.parameters["runId"]!!
    when (val result = runtime.getRun(threadId = threadId, runId = runId)) {
        is ServiceResult.Ok -> call.respond(result.value)
        is ServiceResult.Failure -> {
            // The status is set before responding so the error body goes out with the failure's
            // code instead of the default.
            call.response.status(result.toStatus())
            call.respond(result.toErrorResponse())
        }
    }
}
