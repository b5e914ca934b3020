/*
 * Starts a Quick Chat run on a thread using the trigger message id and idempotency key from the
 * request body, and replies with the runtime's result or its mapped failure. The body is read
 * first, so a missing or unconvertible body fails even when no runtime is configured and the 503
 * path is never reached.
 */
package app.host.conversation

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.StartQuickChatResponseRequest

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlin.reflect.typeOf

internal suspend fun RoutingContext.startQuickChatRun(quickChatRuntime: QuickChatResponseRuntime?) {
    // A null body is turned into the same exception Ktor raises for content it cannot convert, so
    // an empty body and a malformed body end in the same error.
    val req = call.receiveNullable<StartQuickChatResponseRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<StartQuickChatResponseRequest>())
    val runtime = quickChatRuntime
    if (runtime != null) {
        val threadId = call.parameters["id"]!!
        when (
            val result = runtime.start(
                threadId = threadId,
                triggerMessageId = req.triggerMessageId,
                idempotencyKey = req.idempotencyKey,
            )
        ) {
            is ServiceResult.Ok -> call.respond(result.value)
            is ServiceResult.Failure -> {
                call.response.status(result.toStatus())
                call.respond(result.toErrorResponse())
            }
        }
        // The return keeps a configured runtime from falling through to the 503 reply below.
        return
    }
    call.response.status(HttpStatusCode.ServiceUnavailable)
    call.respond(
        ErrorResponse(
            code = "UNAVAILABLE",
            error = "Quick Chat execution is not configured",
        ),
    )
}
