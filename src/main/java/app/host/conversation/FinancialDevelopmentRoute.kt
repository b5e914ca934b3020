/*
 * Two Ktor handlers pass financial development requests to a bridge that is fetched from a
 * provider on every call. Bridge exceptions are turned into HTTP error responses. The class
 * handles outcome lookups for a message id. The top-level extension first reads a preparation
 * request body and then calls prepare. Both answer 503 when the provider returns null and 403 on
 * an authority denial. Both map known exception messages to 409 or 400 and rethrow any
 * IllegalStateException whose message is not the active-response conflict.
 */
package app.host.conversation

import app.host.commercial.CalderDevelopmentNativeBridge
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.FinancialDevelopmentContextPreparationRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import org.slf4j.LoggerFactory
import kotlin.reflect.typeOf

/**
 * The provider is invoked on each request, so the bridge can appear or disappear between calls
 * without rebuilding the route.
 */
internal class FinancialDevelopmentRoute(private val provider: () -> CalderDevelopmentNativeBridge?) {
    suspend fun handle(context: RoutingContext) {
        val dev = provider()
        if (dev == null) {
            context.call.response.status(HttpStatusCode.ServiceUnavailable)
            return context.call.respond(
                ErrorResponse(
                    "FINANCIAL_DEVELOPMENT_DISABLED",
                    "Synthetic financial development is not enabled"
                )
            )
        }
        try {
            // If the path has no messageId, checkNotNull throws an IllegalStateException with its
            // default message. handleConflict does not recognise that message, so it rethrows the
            // exception.
            context.call.respond(
                dev.getOutcome(
                    context.call.conversationId(),
                    checkNotNull(context.call.parameters["messageId"])
                )
            )
        } catch (error: ExecutiveChatAuthorityDeniedException) {
            // The status is set before respond, so the ErrorResponse body goes out with 403 and
            // carries the denial code from the exception.
            context.call.response.status(HttpStatusCode.Forbidden)
            context.call.respond(
                ErrorResponse(
                    "EXECUTIVE_AUTHORITY_DENIED",
                    error.code
                )
            )
        } catch (error: IllegalArgumentException) {
            handleInvalid(context.call, error)
        } catch (error: IllegalStateException) {
            handleConflict(context.call, error)
        }
    }

    private suspend fun handleConflict(call: ApplicationCall, error: IllegalStateException) {
        // Only this exact message is turned into a 409. Any other IllegalStateException propagates
        // out of handle unchanged.
        if (error.message != "FINANCIAL_ACTIVE_RESPONSE_CONFLICT") throw error
        call.response.status(HttpStatusCode.Conflict)
        call.respond(
            ErrorResponse(
                "STATE_CONFLICT",
                "Wait for the active response before changing financial state"
            )
        )
    }

    private suspend fun handleInvalid(call: ApplicationCall, error: IllegalArgumentException) {
        // The resume check runs before conflict matching. A message such as
        // "RESUME_REQUIRED:X_CONFLICT" would otherwise match the _CONFLICT suffix and return
        // STATE_CONFLICT instead of FINANCIAL_RESUME_REQUIRED.
        if (error.message?.startsWith("RESUME_REQUIRED:") == true) {
            call.response.status(HttpStatusCode.Conflict)
            return call.respond(
                ErrorResponse(
                    "FINANCIAL_RESUME_REQUIRED",
                    "Resume the financial conversation before querying its restored view"
                )
            )
        }
        // Codes that signal stale client state rather than a malformed request.
        val conflict = error.message?.let { message ->
            message.startsWith("CONVERSATION_REVISION_CONFLICT") ||
                message.endsWith("_CONFLICT") ||
                message == "PREPARE_SYNTHETIC_FINANCIAL_CONTEXT_FIRST" ||
                message == "EXECUTIVE_ADMISSION_CHANGED"
        } ?: false
        // Only the boolean flag is logged, not the exception message.
        LoggerFactory.getLogger("CalderDevelopmentConversationRoutes")
            .debug("Financial development request rejected; stateConflict={}", conflict)
        // "ORDER_CONFLICT" ends with _CONFLICT and gets 409 STATE_CONFLICT. "BAD_AMOUNT" gets 400
        // VALIDATION. A null message makes the flag false, so it also gets 400.
        call.response.status(if (conflict) HttpStatusCode.Conflict else HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                if (conflict) "STATE_CONFLICT" else "VALIDATION",
                if (conflict) "Reload the current financial context and conversation revision"
                else "Invalid synthetic financial development request"
            )
        )
    }
}

/**
 * The extension function below uses this prefix, while the class repeats the same literal inline.
 * Both must change together to keep the two handlers consistent.
 */
private const val RESUME_REQUIRED_PREFIX = "RESUME_REQUIRED:"

internal suspend fun RoutingContext.handleFinancialDevelopmentRequest(
    bridgeProvider: () -> CalderDevelopmentNativeBridge?,
) {
    // The body is read before the provider is consulted. A missing or null body therefore throws
    // here even when the bridge is disabled, instead of producing the 503.
    val request = call.receiveNullable<FinancialDevelopmentContextPreparationRequest>()
        ?: throw CannotTransformContentToTypeException(
            typeOf<FinancialDevelopmentContextPreparationRequest>(),
        )
    val bridge = bridgeProvider()
    if (bridge == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(ErrorResponse("FINANCIAL_DEVELOPMENT_DISABLED", "Synthetic financial development is not enabled"))
        return
    }
    try {
        // The parsed request and the conversation id are passed to prepare, and its result is sent
        // as the response body.
        call.respond(bridge.prepare(call.conversationId(), request))
    } catch (denied: ExecutiveChatAuthorityDeniedException) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("EXECUTIVE_AUTHORITY_DENIED", denied.code))
    } catch (error: IllegalArgumentException) {
        if (error.message?.startsWith(RESUME_REQUIRED_PREFIX) == true) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(ErrorResponse("FINANCIAL_RESUME_REQUIRED", "Resume the financial conversation before querying its restored view"))
            return
        }
        // Revision and state mismatches are reported as conflicts; everything else is a validation failure.
        val conflict = error.message.orEmpty().let { message ->
            message.startsWith("CONVERSATION_REVISION_CONFLICT") ||
                message.endsWith("_CONFLICT") ||
                message == "PREPARE_SYNTHETIC_FINANCIAL_CONTEXT_FIRST" ||
                message == "EXECUTIVE_ADMISSION_CHANGED"
        }
        // orEmpty turns a null message into "", which matches none of the conflict tests, so it
        // gets 400, the same result as the null check in the class.
        LoggerFactory.getLogger("CalderDevelopmentConversationRoutes").debug("Financial development request rejected; stateConflict={}", conflict)
        call.response.status(
            when {
                conflict -> HttpStatusCode.Conflict
                else -> HttpStatusCode.BadRequest
            },
        )
        call.respond(
            ErrorResponse(
                code = if (conflict) "STATE_CONFLICT" else "VALIDATION",
                message = if (conflict) "Reload the current financial context and conversation revision" else "Invalid synthetic financial development request",
            ),
        )
    } catch (conflict: IllegalStateException) {
        // As in the class, any IllegalStateException other than the active-response conflict is
        // rethrown to the caller's error handling.
        if (conflict.message != "FINANCIAL_ACTIVE_RESPONSE_CONFLICT") throw conflict
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("STATE_CONFLICT", "Wait for the active response before changing financial state"))
    }
}
