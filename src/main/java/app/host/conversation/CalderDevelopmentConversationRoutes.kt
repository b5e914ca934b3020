/*
 * Mounts the financial-development HTTP endpoints under a conversation id and turns bridge results
 * or failures into JSON responses. Each handler asks the provider for a bridge on every request; a
 * null bridge answers 503 before any work is done. Bridge exceptions map to 403 for denied
 * authority, 409 for resume, revision or ordering conflicts, and 400 for other argument errors,
 * while unexpected state errors are rethrown. The analysis handler and the shared
 * financialDevelopment wrapper apply the same mapping.
 */
package app.host.conversation

import app.host.commercial.CalderDevelopmentNativeBridge
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.FinancialDevelopmentQuestionRequest
import app.shared.contracts.http.FinancialDevelopmentRevisionRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receive
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import org.slf4j.LoggerFactory
import kotlin.reflect.typeOf

private suspend fun RoutingContext.respondFinancialDevelopmentAnalysis(provider: () -> CalderDevelopmentNativeBridge?) {
    // The body is read before the provider is consulted and outside the try, so a missing body
    // throws here even when the feature is disabled, and this exception is not mapped by the
    // handlers below.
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
        // This prefix is checked before the conflict rules, so a message such as
        // "RESUME_REQUIRED:QUOTE_CONFLICT" yields FINANCIAL_RESUME_REQUIRED rather than
        // STATE_CONFLICT.
        if (exception.message?.startsWith("RESUME_REQUIRED:") == true) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(ErrorResponse("FINANCIAL_RESUME_REQUIRED", "Resume the financial conversation before querying its restored view"))
            return
        }
        // "QUOTE_CONFLICT" ends with _CONFLICT and gives 409; "CONVERSATION_REVISION_CONFLICT:7"
        // matches only by prefix and also gives 409; "AMOUNT_NEGATIVE" or a null message gives 400
        // VALIDATION.
        val stateConflict = exception.message?.run {
            startsWith("CONVERSATION_REVISION_CONFLICT") || endsWith("_CONFLICT") ||
                this == "PREPARE_SYNTHETIC_FINANCIAL_CONTEXT_FIRST" || this == "EXECUTIVE_ADMISSION_CHANGED"
        } ?: false
        // Only the boolean is logged; the exception message never reaches the log or the response
        // body.
        LoggerFactory.getLogger("CalderDevelopmentConversationRoutes")
            .debug("Financial development request rejected; stateConflict={}", stateConflict)
        call.response.status(if (stateConflict) HttpStatusCode.Conflict else HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(if (stateConflict) "STATE_CONFLICT" else "VALIDATION", if (stateConflict) "Reload the current financial context and conversation revision" else "Invalid synthetic financial development request"))
    } catch (exception: IllegalStateException) {
        // Any other IllegalStateException propagates out of this handler unhandled.
        if (exception.message != "FINANCIAL_ACTIVE_RESPONSE_CONFLICT") throw exception
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("STATE_CONFLICT", "Wait for the active response before changing financial state"))
    }
}

/**
 * The provider is passed through uninvoked, so the shown handlers resolve the bridge per request
 * and a bridge that appears or disappears takes effect on the next call.
 */
fun Route.calderDevelopmentConversationRoutes(
    provider: () -> CalderDevelopmentNativeBridge?
) {
    route("/{id}/financial-development") {
        get("/context") { respondFinancialDevelopmentStatus(provider) }
        post("/context") { handleFinancialDevelopmentRequest(provider) }
        post("/analyze") { respondFinancialDevelopmentAnalysis(provider) }
        post("/decision") { financialDecisionRoute(provider) }
        // The body is received inside the wrapper's operation, so parsing happens only after a
        // bridge exists and within its error mapping.
        post("/question") {
            call.financialDevelopment(provider) { bridge ->
                val request = call.receive<FinancialDevelopmentQuestionRequest>()
                bridge.question(call.conversationId(), request.expectedRevision, request.request)
            }
        }
        post("/recalculate") { handleFinancialDevelopmentRecalculation(provider) }
        post("/resume") {
            call.financialDevelopment(provider) { bridge ->
                bridge.resume(call.conversationId(), call.receive<FinancialDevelopmentRevisionRequest>().expectedRevision)
            }
        }
        // A new handler object is built for every request to this path, as it is for /outcomes and
        // /outcomes/{messageId}.
        post("/query") { FinancialDevelopmentRouteHandler(provider)(this) }
        post("/outcomes") { FinancialDevelopmentOutcomeHandler(provider)(this) }
        get("/outcomes/{messageId}") { FinancialDevelopmentRoute(provider).handle(this) }
    }
}

/**
 * If "id" is absent, checkNotNull throws IllegalStateException with a message other than
 * FINANCIAL_ACTIVE_RESPONSE_CONFLICT, so inside financialDevelopment it is rethrown rather than
 * mapped.
 */
internal fun ApplicationCall.conversationId(): String = checkNotNull(parameters["id"])

/**
 * T is reified so that respond receives the operation's concrete result type when serialising it.
 */
private suspend inline fun <reified T : Any> ApplicationCall.financialDevelopment(
    provider: () -> CalderDevelopmentNativeBridge?,
    operation: suspend (CalderDevelopmentNativeBridge) -> T
) {
    val bridge = provider()
    if (bridge == null) {
        response.status(HttpStatusCode.ServiceUnavailable)
        respond(ErrorResponse("FINANCIAL_DEVELOPMENT_DISABLED", "Synthetic financial development is not enabled"))
        return
    }
    try {
        // The operation runs inside the try, so failures both in reading the request and in the
        // bridge call go through the mapping below.
        respond(operation(bridge))
    } catch (denied: ExecutiveChatAuthorityDeniedException) {
        response.status(HttpStatusCode.Forbidden)
        respond(ErrorResponse("EXECUTIVE_AUTHORITY_DENIED", denied.code))
    } catch (invalid: IllegalArgumentException) {
        if (invalid.message?.startsWith("RESUME_REQUIRED:") == true) {
            response.status(HttpStatusCode.Conflict)
            respond(ErrorResponse("FINANCIAL_RESUME_REQUIRED", "Resume the financial conversation before querying its restored view"))
            return
        }
        // Revision, admission and context-order failures are state conflicts; everything else is a validation error
        val conflict = invalid.message?.let { code -> code.startsWith("CONVERSATION_REVISION_CONFLICT") || code.endsWith("_CONFLICT") || code == "PREPARE_SYNTHETIC_FINANCIAL_CONTEXT_FIRST" || code == "EXECUTIVE_ADMISSION_CHANGED" } ?: false
        LoggerFactory.getLogger("CalderDevelopmentConversationRoutes").debug("Financial development request rejected; stateConflict={}", conflict)
        response.status(if (conflict) HttpStatusCode.Conflict else HttpStatusCode.BadRequest)
        respond(
            ErrorResponse(
                if (conflict) "STATE_CONFLICT" else "VALIDATION",
                if (conflict) "Reload the current financial context and conversation revision" else "Invalid synthetic financial development request"
            )
        )
    } catch (error: IllegalStateException) {
        // Only this exact message becomes a 409; the check is by equality, not by prefix.
        if (error.message != "FINANCIAL_ACTIVE_RESPONSE_CONFLICT") throw error
        response.status(HttpStatusCode.Conflict)
        respond(ErrorResponse("STATE_CONFLICT", "Wait for the active response before changing financial state"))
    }
}
