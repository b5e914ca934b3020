/*
 * Stops a quick chat response run over HTTP: it reads the request body, passes the path id, run id
 * and idempotency key to the runtime, and turns the result into the reply. With no runtime
 * configured, it answers 503 instead.
 */
package app.host.conversation

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.StopQuickChatResponseRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

class StopQuickChatRoute(
    private val quickChatRuntime: QuickChatResponseRuntime?,
) {
    suspend fun handle(context: RoutingContext) {
        // A null body throws the same exception as a body that cannot be converted, so it never
        // reaches stop.
        val request = context.call.receiveNullable<StopQuickChatResponseRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<StopQuickChatResponseRequest>())
        val runtime = quickChatRuntime
        if (runtime != null) {
            when (
                val result = runtime.stop(
                    context.call.parameters["id"]!!,
                    request.runId,
                    request.idempotencyKey,
                )
            ) {
                is ServiceResult.Ok -> context.call.respond(HttpStatusCode.NoContent)
                is ServiceResult.Failure -> {
                    // Setting the status first makes the error body go out with the status mapped
                    // from the failure, not the default.
                    context.call.response.status(result.toStatus())
                    context.call.respond(result.toErrorResponse())
                }
            }
            // Returning here keeps the 503 fallback below from also being sent.
            return
        }
        context.call.response.status(HttpStatusCode.ServiceUnavailable)
        context.call.respond(ErrorResponse("UNAVAILABLE", "Quick Chat execution is not configured"))
    }
}
