package app.host.conversation

import app.host.commercial.CalderDevelopmentNativeBridge
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import org.slf4j.LoggerFactory
import kotlin.reflect.typeOf

/**
 * Maps bridge outcomes to HTTP errors; a null bridge from the provider means the feature is off
 * and yields 503 before any analysis runs.
 */
private suspend fun RoutingContext.respondFinancialDevelopmentAnalysis(provider: () -> CalderDevelopmentNativeBridge?) {
    // An absent body is raised as a content-transform failure, so it takes the same path as an
    // unparseable one.
    val request = call.receiveNullable<FinancialDevelopmentAnalyzeRequest>() ?: throw CannotTransformContentToTypeException(typeOf<FinancialDevelopmentAnalyzeRequest>())
    val bridge = provider()
    if (bridge == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(ErrorResponse("FINANCIAL_DEVELOPMENT_DISABLED", "Synthetic financial development is not enabled"))
        return
    }
    try {
        call.respond(bridge.analyze(call.conversationId(), request.expectedRevision, request.request))
    } catch (exception: ExecutiveChatAuthorityDeniedException) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("EXECUTIVE_AUTHORITY_DENIED", exception.code))
    } catch (exception: IllegalArgumentException) {
        // Checked before the conflict rules because this prefix needs its own 409 code and
        // message.
        if (exception.message?.startsWith("RESUME_REQUIRED:") == true) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(ErrorResponse("FINANCIAL_RESUME_REQUIRED", "Resume the financial conversation before querying its restored view"))
            return
        }
        // A null message never counts as a conflict, so it falls through to 400 VALIDATION.
        val stateConflict = exception.message?.run {
            startsWith("CONVERSATION_REVISION_CONFLICT") || endsWith("_CONFLICT") ||
                this == "PREPARE_SYNTHETIC_FINANCIAL_CONTEXT_FIRST" || this == "EXECUTIVE_ADMISSION_CHANGED"
        } ?: false
        // Only the conflict flag is logged, not the exception message.
        LoggerFactory.getLogger("CalderDevelopmentConversationRoutes")
            .debug("Financial development request rejected; stateConflict={}", stateConflict)
        call.response.status(if (stateConflict) HttpStatusCode.Conflict else HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(if (stateConflict) "STATE_CONFLICT" else "VALIDATION", if (stateConflict) "Reload the current financial context and conversation revision" else "Invalid synthetic financial development request"))
    } catch (exception: IllegalStateException) {
        // Any other state error is rethrown so it is not reported as a client conflict.
        if (exception.message != "FINANCIAL_ACTIVE_RESPONSE_CONFLICT") throw exception
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("STATE_CONFLICT", "Wait for the active response before changing financial state"))
    }
}
