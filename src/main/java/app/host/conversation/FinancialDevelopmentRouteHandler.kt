/*
 * Serves one rich-data financial-development request: it reads the message body, asks the provider
 * for the native bridge on each call, and replies with the bridge's query result. A null provider
 * result gives 503. Exceptions from the query are mapped by type and message text to 403, 409 or
 * 400.
 */
package app.host.conversation

import app.host.commercial.CalderDevelopmentNativeBridge
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RichDataMessageDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import org.slf4j.LoggerFactory

/** Answers rich synthetic financial-development messages for a conversation. */
internal class FinancialDevelopmentRouteHandler(
    private val provider: () -> CalderDevelopmentNativeBridge?,
) {
    /** Runs one query and maps authority, validation and state failures to HTTP error responses. */
    suspend operator fun invoke(routing: RoutingContext) {
        val call = routing.call
        // The body is read before the provider check, so an unparsable body fails here even when
        // the feature is disabled.
        val request = call.receive<RichDataMessageDto>()
        val bridge = provider() ?: return call.respond(
            HttpStatusCode.ServiceUnavailable,
            ErrorResponse("FINANCIAL_DEVELOPMENT_DISABLED", "Synthetic financial development is not enabled"),
        )
        try {
            call.respond(bridge.query(call.conversationId(), request))
        } catch (denied: ExecutiveChatAuthorityDeniedException) {
            // The denial's code becomes the error message text next to the fixed code
            // EXECUTIVE_AUTHORITY_DENIED.
            call.respond(HttpStatusCode.Forbidden, ErrorResponse("EXECUTIVE_AUTHORITY_DENIED", denied.code))
        } catch (invalid: IllegalArgumentException) {
            // This check runs first, so a resume-required message returns 409 before the general
            // conflict and validation mapping below.
            if (invalid.message?.startsWith("RESUME_REQUIRED:") == true) {
                call.respond(
                    HttpStatusCode.Conflict,
                    ErrorResponse(
                        "FINANCIAL_RESUME_REQUIRED",
                        "Resume the financial conversation before querying its restored view",
                    ),
                )
                return
            }
            // Some validation failures actually signal stale state and are reported as conflicts.
            val stateConflict = invalid.message?.let {
                // For example, "CHAT_LOCK_CONFLICT" matches the suffix rule and gives 409
                // STATE_CONFLICT, while "BAD_AMOUNT" or a null message gives 400 VALIDATION.
                it.startsWith("CONVERSATION_REVISION_CONFLICT") ||
                    it.endsWith("_CONFLICT") ||
                    it == "PREPARE_SYNTHETIC_FINANCIAL_CONTEXT_FIRST" ||
                    it == "EXECUTIVE_ADMISSION_CHANGED"
            } == true
            // Only the boolean is logged, at debug level, and the exception message is not
            // written.
            LoggerFactory.getLogger("CalderDevelopmentConversationRoutes")
                .debug("Financial development request rejected; stateConflict={}", stateConflict)
            call.respond(
                if (stateConflict) HttpStatusCode.Conflict else HttpStatusCode.BadRequest,
                ErrorResponse(
                    if (stateConflict) "STATE_CONFLICT" else "VALIDATION",
                    if (stateConflict) {
                        "Reload the current financial context and conversation revision"
                    } else {
                        "Invalid synthetic financial development request"
                    },
                ),
            )
        } catch (conflict: IllegalStateException) {
            // Only this exact message becomes a 409, and any other IllegalStateException
            // propagates out of invoke unchanged.
            if (conflict.message != "FINANCIAL_ACTIVE_RESPONSE_CONFLICT") throw conflict
            call.respond(
                HttpStatusCode.Conflict,
                ErrorResponse("STATE_CONFLICT", "Wait for the active response before changing financial state"),
            )
        }
    }
}
