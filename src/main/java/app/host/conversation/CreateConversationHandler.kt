/*
 * Handles a request to create a conversation by reading the body, validating it, choosing a
 * creation path and turning the outcome into a response. The checks run in a fixed order: a blank
 * idempotency key gives 400, then a quick-chat request without a runtime gives 503, and only then
 * is creation attempted.
 */
package app.host.conversation

import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.CreateConversationResponse
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlin.reflect.typeOf

internal suspend fun RoutingContext.handleCreateConversation(
    service: ConversationService,
    quickChatRuntime: QuickChatResponseRuntime?,
    desktopCreation: DesktopConversationCreation?
) {
    // A missing body is turned into the same exception as a body that cannot be converted, so both
    // fail the same way.
    val req = call.receiveNullable<CreateConversationRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<CreateConversationRequest>())
    // isBlank rejects empty and whitespace-only keys such as "  " before any service call is made.
    if (req.idempotencyKey.isBlank()) {
        return call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION", "idempotencyKey is required")
        )
    }
    // Reject quick-chat requests when no quick-chat runtime is configured
    if (req.mode == ConversationMode.QUICK_CHAT && quickChatRuntime == null) {
        return call.respond(
            HttpStatusCode.ServiceUnavailable,
            ErrorResponse("UNAVAILABLE", "Quick Chat execution is not configured")
        )
    }
    // The return inside this when leaves the handler, so result only ever holds an outcome from
    // the service or from desktopCreation.
    val result = when {
        // Requests without a customer context go straight to the service.
        req.customerContext == null -> service.createConversation(req)
        // Requests with a customer context are only created through desktopCreation;
        // without it they are reported as unavailable.
        desktopCreation == null -> {
            return call.respond(
                HttpStatusCode.ServiceUnavailable,
                ErrorResponse("UNAVAILABLE", "Customer conversation creation is not configured")
            )
        }
        else -> desktopCreation.create(req)
    }
    // On success, req.customerContext is echoed back, and it is null when the request had none.
    when (result) {
        is ServiceResult.Ok -> call.respond(
            CreateConversationResponse(result.value, req.customerContext)
        )
        is ServiceResult.Failure -> call.respond(result.toStatus(), result.toErrorResponse())
    }
}
