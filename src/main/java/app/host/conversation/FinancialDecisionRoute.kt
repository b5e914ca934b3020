/*
 * Handles a financial development decision for a conversation by passing the received request and
 * its expected revision to a native bridge and replying with the bridge's result. The bridge comes
 * from a provider lambda that is called on each request, and a null bridge yields a 503 response.
 * Errors from the bridge are mapped by exception type and message text: an authority denial
 * becomes 403, revision and state conflicts become 409, and other argument failures become 400.
 * Only one IllegalStateException message is handled here; all others propagate to the caller.
 */
package app.host.conversation

import app.host.commercial.CalderDevelopmentNativeBridge
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.FinancialDevelopmentDecisionRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf
import org.slf4j.LoggerFactory

internal suspend fun RoutingContext.financialDecisionRoute(
    provider: () -> CalderDevelopmentNativeBridge?,
) {
    // A null body is turned into the same exception that a failed conversion raises, so both cases
    // leave this function before the provider is called.
    val request =
        call.receiveNullable<FinancialDevelopmentDecisionRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<FinancialDevelopmentDecisionRequest>())
    val bridge = provider() ?: run {
        call.respond(
            HttpStatusCode.ServiceUnavailable,
            ErrorResponse(
                code = "FINANCIAL_DEVELOPMENT_DISABLED",
                message = "Synthetic financial development is not enabled",
            ),
        )
        // Returning here stops the bridge from being called after the 503 response has been sent.
        return
    }
    try {
        call.respond(
            bridge.decision(
                call.conversationId(),
                request.expectedRevision,
                request.request,
            ),
        )
    } catch (denied: ExecutiveChatAuthorityDeniedException) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse(
                code = "EXECUTIVE_AUTHORITY_DENIED",
                message = denied.code,
            ),
        )
    } catch (failure: IllegalArgumentException) {
        // This check runs before the general conflict test, so a resume prompt gets its own code
        // instead of the generic STATE_CONFLICT.
        if (failure.message?.startsWith("RESUME_REQUIRED:") == true) {
            call.respond(
                HttpStatusCode.Conflict,
                ErrorResponse(
                    code = "FINANCIAL_RESUME_REQUIRED",
                    message = "Resume the financial conversation before querying its restored view",
                ),
            )
            return
        }
        // Matching works on message text: "PRICE_CONFLICT" ends with "_CONFLICT" and gives 409
        // STATE_CONFLICT, while "AMOUNT_NEGATIVE" or a null message gives 400 VALIDATION.
        val stateConflict =
            failure.message?.let { message ->
                message.startsWith("CONVERSATION_REVISION_CONFLICT") ||
                    message.endsWith("_CONFLICT") ||
                    message == "PREPARE_SYNTHETIC_FINANCIAL_CONTEXT_FIRST" ||
                    message == "EXECUTIVE_ADMISSION_CHANGED"
            } ?: false
        LoggerFactory.getLogger("CalderDevelopmentConversationRoutes").debug(
            "Financial development request rejected; stateConflict={}",
            stateConflict,
        )
        call.respond(
            if (stateConflict) HttpStatusCode.Conflict else HttpStatusCode.BadRequest,
            ErrorResponse(
                code = if (stateConflict) "STATE_CONFLICT" else "VALIDATION",
                message = if (stateConflict) {
                    "Reload the current financial context and conversation revision"
                } else {
                    "Invalid synthetic financial development request"
                },
            ),
        )
    } catch (conflict: IllegalStateException) {
        // Any other IllegalStateException is rethrown unchanged and is left to handlers outside
        // this route.
        if (conflict.message != "FINANCIAL_ACTIVE_RESPONSE_CONFLICT") throw conflict
        call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse(
                code = "STATE_CONFLICT",
                message = "Wait for the active response before changing financial state",
            ),
        )
    }
}
