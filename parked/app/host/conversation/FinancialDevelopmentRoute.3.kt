package app.host.conversation

import app.host.commercial.CalderDevelopmentNativeBridge
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.FinancialDevelopmentQuestionRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.typeInfo
import org.slf4j.LoggerFactory

/**
 * Обрабатывает вопрос синтетической финансовой разработки. Если провайдер не
 * вернул мост (`bridge == null`), маршрут отвечает отказом `503`.
 */
internal suspend fun RoutingContext.handleFinancialDevelopmentRequest(
    provider: () -> CalderDevelopmentNativeBridge?,
) {
    // A missing body is rethrown as a content-transform failure, so an absent and an unreadable
    // body fail the same way. The body is read before the bridge check, so a bad body fails even
    // when the bridge is absent.
    val body = call.receiveNullable<FinancialDevelopmentQuestionRequest>()
        ?: throw CannotTransformContentToTypeException(
            typeInfo<FinancialDevelopmentQuestionRequest>().kotlinType!!
        )
    val bridge = provider()
    if (bridge == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(
            ErrorResponse(
                code = "FINANCIAL_DEVELOPMENT_DISABLED",
                message = "Synthetic financial development is not enabled"
            )
        )
        return
    }
    try {
        call.respond(
            bridge.question(
                conversationId = call.conversationId(),
                expectedRevision = body.expectedRevision,
                request = body.request
            )
        )
    } catch (denied: ExecutiveChatAuthorityDeniedException) {
        // The denial's own code becomes the message, and the response code stays fixed.
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse(code = "EXECUTIVE_AUTHORITY_DENIED", message = denied.code))
    } catch (invalid: IllegalArgumentException) {
        // A resume-required failure is answered separately, with its own code, before the generic
        // conflict matching below.
        if (invalid.message?.startsWith("RESUME_REQUIRED:") == true) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(
                ErrorResponse(code = "FINANCIAL_RESUME_REQUIRED", message = "Resume the financial conversation before querying its restored view")
            )
            return
        }
        // Any other message counts as a state conflict (409) only if it starts with the
        // revision-conflict prefix, ends in "_CONFLICT", or is one of the two named state
        // messages. Everything else, including a null message, is a validation failure (400).
        val expectedConflict = invalid.message.let { message ->
            message?.startsWith("CONVERSATION_REVISION_CONFLICT") == true ||
                    message?.endsWith("_CONFLICT") == true ||
                    message == "PREPARE_SYNTHETIC_FINANCIAL_CONTEXT_FIRST" ||
                    message == "EXECUTIVE_ADMISSION_CHANGED"
        }
        // Only the conflict flag is logged, never the exception message.
        LoggerFactory.getLogger("CalderDevelopmentConversationRoutes")
            .debug("Financial development request rejected; stateConflict={}", expectedConflict)
        call.response.status(if (expectedConflict) HttpStatusCode.Conflict else HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = if (expectedConflict) "STATE_CONFLICT" else "VALIDATION",
                message = if (expectedConflict) {
                    "Reload the current financial context and conversation revision"
                } else {
                    "Invalid synthetic financial development request"
                }
            )
        )
    } catch (conflict: IllegalStateException) {
        // Only the active-response conflict maps to 409. Any other IllegalStateException
        // propagates unchanged.
        when (conflict.message) {
            "FINANCIAL_ACTIVE_RESPONSE_CONFLICT" -> {
                call.response.status(HttpStatusCode.Conflict)
                call.respond(
                    ErrorResponse(
                        code = "STATE_CONFLICT",
                        message = "Wait for the active response before changing financial state"
                    )
                )
            }

            else -> throw conflict
        }
    }
}
