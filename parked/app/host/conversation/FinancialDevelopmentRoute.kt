package app.host.conversation

import app.host.commercial.CalderDevelopmentNativeBridge
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import org.slf4j.LoggerFactory

/**
 * The bridge is fetched per request through the provider, so enabling or disabling development
 * takes effect without rebuilding the route.
 */
internal class FinancialDevelopmentRoute(private val provider: () -> CalderDevelopmentNativeBridge?) {
    suspend fun handle(context: RoutingContext) {
        val dev = provider()
        if (dev == null) {
            // A null bridge means the feature is off: the reply is 503 with a fixed code, and no
            // parameters are read.
            context.call.response.status(HttpStatusCode.ServiceUnavailable)
            return context.call.respond(
                ErrorResponse(
                    "FINANCIAL_DEVELOPMENT_DISABLED",
                    "Synthetic financial development is not enabled"
                )
            )
        }
        try {
            context.call.respond(
                dev.getOutcome(
                    conversationId(context.call),
                    checkNotNull(context.call.parameters["messageId"])
                )
            )
        } catch (error: ExecutiveChatAuthorityDeniedException) {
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
        // Only this exact message is mapped to 409; any other IllegalStateException is rethrown
        // unchanged to the surrounding pipeline.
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
        // The prefix is checked before the generic conflict test, so resume-required messages get
        // their own code and hint instead of the generic STATE_CONFLICT reply.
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
        // Only the conflict flag is logged, never the exception message or request values.
        LoggerFactory.getLogger("CalderDevelopmentConversationRoutes")
            .debug("Financial development request rejected; stateConflict={}", conflict)
        // A null message counts as no conflict, so it yields 400 VALIDATION.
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
