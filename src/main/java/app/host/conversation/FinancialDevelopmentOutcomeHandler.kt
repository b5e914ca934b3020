/*
 * Records a synthetic financial development outcome over HTTP by reading the request body, getting
 * a bridge from the supplied provider and passing the conversation id, expected revision and inner
 * request to recordOutcome, whose result becomes the response. Bridge failures become
 * ErrorResponse bodies: 503 when no bridge exists, 403 for authority denial, 409 for resume or
 * state conflicts and 400 for other argument errors.
 */
package app.host.conversation

import app.host.commercial.CalderDevelopmentNativeBridge
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.FinancialDevelopmentOutcomeRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf
import org.slf4j.LoggerFactory

/**
 * The provider is called on every request, so the bridge can turn on or off without rebuilding the
 * handler.
 */
internal class FinancialDevelopmentOutcomeHandler(
    private val provider: () -> CalderDevelopmentNativeBridge?,
) {
    suspend operator fun invoke(post: RoutingContext) {
        val call = post.call
        // A null body is rethrown as CannotTransformContentToTypeException, which this handler
        // does not catch.
        val request = call.receiveNullable<FinancialDevelopmentOutcomeRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<FinancialDevelopmentOutcomeRequest>())
        val nativeBridge = provider()
        if (nativeBridge == null) {
            call.response.status(HttpStatusCode.ServiceUnavailable)
            call.respond(
                ErrorResponse(
                    code = "FINANCIAL_DEVELOPMENT_DISABLED",
                    message = "Synthetic financial development is not enabled",
                ),
            )
            return
        }
        // Only the three caught exception types are mapped here; any other exception propagates.
        @Suppress("TooGenericExceptionCaught")
        try {
            call.respond(
                nativeBridge.recordOutcome(
                    conversationId = call.conversationId(),
                    revision = request.expectedRevision,
                    request = request.request,
                ),
            )
        } catch (authority: ExecutiveChatAuthorityDeniedException) {
            // The response code stays fixed, while the exception's own code is sent as the
            // message.
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(
                ErrorResponse(
                    code = "EXECUTIVE_AUTHORITY_DENIED",
                    message = authority.code,
                ),
            )
        } catch (resume: IllegalArgumentException) {
            // This prefix is checked first, so a message like "RESUME_REQUIRED:X_CONFLICT" gets
            // FINANCIAL_RESUME_REQUIRED rather than STATE_CONFLICT.
            if (resume.message?.startsWith("RESUME_REQUIRED:") == true) {
                call.response.status(HttpStatusCode.Conflict)
                call.respond(
                    ErrorResponse(
                        code = "FINANCIAL_RESUME_REQUIRED",
                        message = "Resume the financial conversation before querying its restored view",
                    ),
                )
                return
            }
            // The message text chooses the status: "PLAN_CONFLICT" matches endsWith and gives 409
            // STATE_CONFLICT, "BAD_AMOUNT" gives 400 VALIDATION, and a null message counts as
            // validation.
            val stateConflict = resume.message
                ?.let { message ->
                    message.startsWith("CONVERSATION_REVISION_CONFLICT") ||
                        message.endsWith("_CONFLICT") ||
                        message == "PREPARE_SYNTHETIC_FINANCIAL_CONTEXT_FIRST" ||
                        message == "EXECUTIVE_ADMISSION_CHANGED"
                } == true
            // Only the boolean is logged; the exception message never reaches the client.
            LoggerFactory.getLogger("CalderDevelopmentConversationRoutes")
                .debug("Financial development request rejected; stateConflict={}", stateConflict)
            call.response.status(
                if (stateConflict) HttpStatusCode.Conflict else HttpStatusCode.BadRequest,
            )
            call.respond(
                ErrorResponse(
                    code = if (stateConflict) "STATE_CONFLICT" else "VALIDATION",
                    message = if (stateConflict) {
                        "Reload the current financial context and conversation revision"
                    } else {
                        "Invalid synthetic financial development request"
                    },
                ),
            )
        } catch (active: IllegalStateException) {
            // Any other IllegalStateException is rethrown unchanged, so only this exact message
            // maps to 409.
            if (active.message != "FINANCIAL_ACTIVE_RESPONSE_CONFLICT") throw active
            call.response.status(HttpStatusCode.Conflict)
            call.respond(
                ErrorResponse(
                    code = "STATE_CONFLICT",
                    message = "Wait for the active response before changing financial state",
                ),
            )
        }
    }
}
