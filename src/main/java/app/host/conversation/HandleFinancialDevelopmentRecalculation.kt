/*
 * Ktor route handler that reads a recalculation request, gets a bridge from the provider and
 * returns the bridge's recalculation for the current conversation, expected revision and change. A
 * null bridge gives 503, and exceptions from the bridge become HTTP errors: authority denial gives
 * 403, resume-required and state conflicts give 409, other argument errors give 400.
 */
package app.host.conversation

import app.host.commercial.CalderDevelopmentNativeBridge
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.FinancialDevelopmentRecalculationRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import org.slf4j.LoggerFactory

suspend fun RoutingContext.handleFinancialDevelopmentRecalculation(
    provider: () -> CalderDevelopmentNativeBridge?
) {
    // The body is received before the provider is consulted, so an unreadable body fails even when
    // the feature is disabled.
    val request = call.receive<FinancialDevelopmentRecalculationRequest>()
    val bridge = provider() ?: run {
        call.respond(
            HttpStatusCode.ServiceUnavailable,
            ErrorResponse(
                "FINANCIAL_DEVELOPMENT_DISABLED",
                "Synthetic financial development is not enabled"
            )
        )
        return
    }
    try {
        call.respond(
            bridge.recalculate(
            call.conversationId(),
            request.expectedRevision,
            request.change
            )
        )
    } catch (denied: ExecutiveChatAuthorityDeniedException) {
        // The denial's own code is passed back as the error detail.
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse("EXECUTIVE_AUTHORITY_DENIED", denied.code)
        )
    } catch (invalid: IllegalArgumentException) {
        // Checked first so a message like "RESUME_REQUIRED:abc" gets its own 409 and resume hint
        // instead of the generic conflict or validation response.
        if (invalid.message?.startsWith("RESUME_REQUIRED:") == true) {
            call.respond(
                HttpStatusCode.Conflict,
                ErrorResponse(
                    "FINANCIAL_RESUME_REQUIRED",
                    "Resume the financial conversation before querying its restored view"
                )
            )
            return
        }
        // Revision and context mismatches are reported as conflicts, everything else as validation errors
        val stateConflict = invalid.message?.let {
            // For example "TURN_CONFLICT" ends with "_CONFLICT" and yields 409 STATE_CONFLICT,
            // while "AMOUNT_NEGATIVE" or a null message yields 400 VALIDATION.
            it.startsWith("CONVERSATION_REVISION_CONFLICT") ||
                it.endsWith("_CONFLICT") ||
                it == "PREPARE_SYNTHETIC_FINANCIAL_CONTEXT_FIRST" ||
                it == "EXECUTIVE_ADMISSION_CHANGED"
        } == true
        // Only the boolean is logged, not the exception message.
        LoggerFactory.getLogger("CalderDevelopmentConversationRoutes").debug(
            "Financial development request rejected; stateConflict={}",
            stateConflict
        )
        call.respond(
            if (stateConflict) HttpStatusCode.Conflict else HttpStatusCode.BadRequest,
            ErrorResponse(
                if (stateConflict) "STATE_CONFLICT" else "VALIDATION",
                if (stateConflict) {
                    "Reload the current financial context and conversation revision"
                } else {
                    "Invalid synthetic financial development request"
                }
            )
        )
    } catch (conflict: IllegalStateException) {
        // Any other IllegalStateException is rethrown and leaves this handler unanswered.
        if (conflict.message != "FINANCIAL_ACTIVE_RESPONSE_CONFLICT") throw conflict
        call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse(
                "STATE_CONFLICT",
                "Wait for the active response before changing financial state"
            )
        )
    }
}
