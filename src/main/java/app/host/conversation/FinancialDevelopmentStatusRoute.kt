/*
 * Looks up a conversation's financial development status through a native bridge obtained from a
 * provider, and turns each outcome into an HTTP response. With no bridge it answers 503. Otherwise
 * the bridge's status for the call's conversation id is returned as is. Authority denials become
 * 403, and argument errors become 409 or 400 depending on their message prefix or suffix. An
 * IllegalStateException is handled only for one exact message and is rethrown in every other case.
 */
package app.host.conversation

import app.host.commercial.CalderDevelopmentNativeBridge
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.FinancialDevelopmentContextStatus
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import org.slf4j.LoggerFactory

/** Responds with the conversation's financial development status, or an error when no bridge is available. */
suspend fun RoutingContext.respondFinancialDevelopmentStatus(
    provider: () -> CalderDevelopmentNativeBridge?,
) {
    // The provider is called on every request, so whether a bridge exists is decided per call.
    val bridge = provider()
    if (bridge == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(
            ErrorResponse(
                code = "FINANCIAL_DEVELOPMENT_DISABLED",
                message = "Synthetic financial development is not enabled",
            )
        )
        return
    }
    try {
        val status: FinancialDevelopmentContextStatus = bridge.status(call.conversationId())
        call.respond(status)
    } catch (denied: ExecutiveChatAuthorityDeniedException) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("EXECUTIVE_AUTHORITY_DENIED", denied.code))
    } catch (invalid: IllegalArgumentException) {
        // This prefix is checked before the general conflict rules, so a resume message gets its
        // own error code even when it also ends in _CONFLICT.
        if (invalid.message?.startsWith("RESUME_REQUIRED:") == true) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(
                ErrorResponse(
                    "FINANCIAL_RESUME_REQUIRED",
                    "Resume the financial conversation before querying its restored view",
                )
            )
            return
        }
        // For example, a message "BALANCE_CONFLICT" matches the suffix rule and gives 409
        // STATE_CONFLICT, while "BAD_AMOUNT" or a null message gives 400 VALIDATION.
        val stateConflict = invalid.message?.startsWith("CONVERSATION_REVISION_CONFLICT") == true ||
            invalid.message?.endsWith("_CONFLICT") == true ||
            invalid.message == "PREPARE_SYNTHETIC_FINANCIAL_CONTEXT_FIRST" ||
            invalid.message == "EXECUTIVE_ADMISSION_CHANGED"
        // Only the classification is logged, not the exception message.
        LoggerFactory.getLogger("CalderDevelopmentConversationRoutes")
            .debug("Financial development request rejected; stateConflict={}", stateConflict)
        call.response.status(
            if (stateConflict) HttpStatusCode.Conflict else HttpStatusCode.BadRequest
        )
        call.respond(
            ErrorResponse(
                code = if (stateConflict) "STATE_CONFLICT" else "VALIDATION",
                message = if (stateConflict) {
                    "Reload the current financial context and conversation revision"
                } else {
                    "Invalid synthetic financial development request"
                },
            )
        )
    } catch (conflict: IllegalStateException) {
        // Any other message, including null, propagates to outer error handling.
        if (conflict.message != "FINANCIAL_ACTIVE_RESPONSE_CONFLICT") throw conflict
        call.response.status(HttpStatusCode.Conflict)
        call.respond(
            ErrorResponse(
                "STATE_CONFLICT",
                "Wait for the active response before changing financial state",
            )
        )
    }
}
