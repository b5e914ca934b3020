package app.host.conversation

import app.host.commercial.CalderDevelopmentNativeBridge
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.FinancialDevelopmentRevisionRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf
import org.slf4j.LoggerFactory

internal class FinancialDevelopmentRoute(
    private val provider: () -> CalderDevelopmentNativeBridge?,
) {
    suspend fun handle(context: RoutingContext) {
        val call = context.call
        // An absent body is treated like an unparseable one, so both reach the same
        // content-transformation error path.
        val request = call.receiveNullable<FinancialDevelopmentRevisionRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<FinancialDevelopmentRevisionRequest>())
        // The bridge is resolved on every request, so enabling or disabling it takes effect
        // without rebuilding the route; null means the feature is off.
        val bridge = provider()
        if (bridge == null) {
            // The status is set before respond so that the ErrorResponse body is sent as 503.
            call.response.status(HttpStatusCode.ServiceUnavailable)
            call.respond(
                ErrorResponse(
                    "FINANCIAL_DEVELOPMENT_DISABLED",
                    "Synthetic financial development is not enabled",
                ),
            )
            return
        }
        try {
            call.respond(
                bridge.resume(
                    conversationId(call),
                    request.expectedRevision,
                ),
            )
        } catch (error: ExecutiveChatAuthorityDeniedException) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse("EXECUTIVE_AUTHORITY_DENIED", error.code))
        } catch (error: IllegalArgumentException) {
            // The RESUME_REQUIRED: prefix check runs before the conflict rules, so this case gets
            // its own code and message rather than the generic STATE_CONFLICT.
            if (error.message?.startsWith("RESUME_REQUIRED:") == true) {
                call.response.status(HttpStatusCode.Conflict)
                call.respond(
                    ErrorResponse(
                        "FINANCIAL_RESUME_REQUIRED",
                        "Resume the financial conversation before querying its restored view",
                    ),
                )
                return
            }
            // Messages about stale revisions or state are reported as conflicts, the rest as validation errors.
            val conflict = error.message?.let {
                // A message that matches none of these, or a null message, falls through to 400
                // VALIDATION.
                it.startsWith("CONVERSATION_REVISION_CONFLICT") ||
                    it.endsWith("_CONFLICT") ||
                    it == "PREPARE_SYNTHETIC_FINANCIAL_CONTEXT_FIRST" ||
                    it == "EXECUTIVE_ADMISSION_CHANGED"
            } ?: false
            // Only the conflict flag is logged, never the exception message or the revision sent
            // by the client.
            LoggerFactory.getLogger("CalderDevelopmentConversationRoutes")
                .debug("Financial development request rejected; stateConflict={}", conflict)
            call.response.status(if (conflict) HttpStatusCode.Conflict else HttpStatusCode.BadRequest)
            call.respond(
                ErrorResponse(
                    if (conflict) "STATE_CONFLICT" else "VALIDATION",
                    if (conflict) {
                        "Reload the current financial context and conversation revision"
                    } else {
                        "Invalid synthetic financial development request"
                    },
                ),
            )
        } catch (error: IllegalStateException) {
            // Only this exact message is turned into a 409; any other IllegalStateException is
            // rethrown unchanged for outer handling.
            if (error.message != "FINANCIAL_ACTIVE_RESPONSE_CONFLICT") throw error
            call.response.status(HttpStatusCode.Conflict)
            call.respond(
                ErrorResponse(
                    "STATE_CONFLICT",
                    "Wait for the active response before changing financial state",
                ),
            )
        }
    }
}
