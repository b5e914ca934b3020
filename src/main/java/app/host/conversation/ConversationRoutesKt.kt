/*
 * Registers the conversation HTTP API under /api, covering listing, creation, per-conversation
 * reads and updates, messages, model and agent response runs, read markers and membership, plus an
 * agents listing. Service failures become an HTTP status and an ErrorResponse body through two
 * extension functions. A route-scoped plugin adds a Cache-Control header to every route under
 * /conversations. Most handlers come from factory functions that receive only the services they
 * use, and the optional services default to null.
 */
package app.host.conversation

import app.host.agent.AgentResponseRuntime
import app.host.attachment.AttachmentService
import app.host.commercial.CalderDevelopmentNativeBridge
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.RouteScopedPlugin
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route

private val UncachedConversations: RouteScopedPlugin<Unit> = createRouteScopedPlugin(
    name = "UncachedConversations",
) {
    // onCall runs for each call before its handler, so the header is set on successful and error
    // responses alike.
    onCall { call -> call.response.header(HttpHeaders.CacheControl, "no-store") }
}

/**
 * Unknown codes fall through to 500. Several codes share a status, such as CONFLICT and
 * STATE_CONFLICT both giving 409, or SESSION_EXPIRED and ACCOUNT_REQUIRED both giving 401, so
 * clients must read the code in the body to tell them apart.
 */
fun ServiceResult.Failure.toStatus(): HttpStatusCode =
    when (code) {
        "VALIDATION" -> HttpStatusCode.BadRequest
        "UNAUTHORIZED" -> HttpStatusCode.Unauthorized
        "NOT_FOUND" -> HttpStatusCode.NotFound
        "FORBIDDEN" -> HttpStatusCode.Forbidden
        "CONFLICT" -> HttpStatusCode.Conflict
        "STATE_CONFLICT" -> HttpStatusCode.Conflict
        "ACCOUNT_REQUIRED" -> HttpStatusCode.Unauthorized
        "PREMIUM_REQUIRED" -> HttpStatusCode.PaymentRequired
        "SECURE_STORAGE_UNAVAILABLE" -> HttpStatusCode.ServiceUnavailable
        "CONTROL_PLANE_UNAVAILABLE" -> HttpStatusCode.ServiceUnavailable
        "UNAVAILABLE" -> HttpStatusCode.ServiceUnavailable
        "UNAUTHENTICATED" -> HttpStatusCode.Unauthorized
        "SESSION_REVOKED" -> HttpStatusCode.Unauthorized
        "SESSION_EXPIRED" -> HttpStatusCode.Unauthorized
        "CONTROL_PLANE_RESPONSE_INVALID" -> HttpStatusCode.BadGateway
        else -> HttpStatusCode.InternalServerError
    }

/**
 * The third constructor argument is passed positionally as null.
 */
fun ServiceResult.Failure.toErrorResponse(): ErrorResponse =
    ErrorResponse(code = code, message = message, null)

fun Routing.conversationRoutes(
    service: ConversationService,
    agentRuntime: AgentResponseRuntime? = null,
    attachmentService: AttachmentService? = null,
    quickChatRuntime: QuickChatResponseRuntime? = null,
    executiveChatService: ExecutiveChatService? = null,
    desktopCreation: DesktopConversationCreation? = null,
    developmentFinancial: () -> CalderDevelopmentNativeBridge? = { null },
): Route =
    route("/api") {
        // A single instance is built when the routes are set up and is shared by every
        // message-posting call.
        val execution = ConversationExecutionService(service, agentRuntime, attachmentService, quickChatRuntime)
        route("/conversations") {
            // The plugin is installed before the child routes are declared, so it covers all of
            // them, including the development routes on the next line.
            install(UncachedConversations)
            calderDevelopmentConversationRoutes(developmentFinancial)
            get {
                // toBooleanStrictOrNull accepts only "true" or "false". So "TRUE", "1" or an
                // absent parameter all give null, which the comparison treats as false.
                val archived = call.queryParameters["archived"]?.toBooleanStrictOrNull() == true
                val pinned = call.queryParameters["pinned"]?.toBooleanStrictOrNull() == true
                // The search text is passed through unchanged and is null when absent.
                val query = call.queryParameters["q"]
                when (val result = service.listConversations(archived, pinned, query)) {
                    is ServiceResult.Ok -> call.respond(result.value)
                    is ServiceResult.Failure -> {
                        // The mapped status is set first so that the error body is sent with it
                        // rather than the default 200.
                        call.response.status(result.toStatus())
                        call.respond(result.toErrorResponse())
                    }
                }
            }

            // A post with no path handles POST /api/conversations itself.
            post(createConversationHandler(quickChatRuntime, service, desktopCreation))

            get("/{id}", getConversationHandler(service))
            patch("/{id}", updateConversationHandler(service))
            delete("/{id}", deleteConversationHandler(quickChatRuntime, service))
            patch("/{id}/quick-chat-settings", updateQuickChatSettingsHandler(service))
            get("/{id}/executive-options", executiveOptionsHandler(executiveChatService))
            post("/{id}/executive-join", executiveJoinHandler(executiveChatService))

            get("/{id}/messages", messagesHandler(service))
            // Posting a message goes through the execution service rather than straight to
            // ConversationService.
            post("/{id}/messages", postMessageHandler(execution))

            get("/{id}/model-response", modelResponseHandler(quickChatRuntime, service))
            get("/{id}/model-response/{runId}", modelRunHandler(quickChatRuntime))
            post("/{id}/model-response/start", startModelResponseHandler(quickChatRuntime))
            post("/{id}/model-response/stop", stopModelResponseHandler(quickChatRuntime))
            post("/{id}/agent-response/start", startAgentResponseHandler(agentRuntime))
            post("/{id}/agent-response/stop", stopAgentResponseHandler(agentRuntime))
            get("/{id}/agent-run", agentRunHandler(agentRuntime))
            get("/{id}/agent-run/{runId}", agentRunByIdHandler(agentRuntime))
            get("/{id}/coordination-turn/{triggerMessageId}", coordinationTurnHandler(agentRuntime))

            post("/{id}/read", markReadHandler(service))

            post("/{id}/members", addMembersHandler(service))
            delete("/{id}/members/{agentId}", removeMemberHandler(service))
        }

        get("/agents", agentsHandler(service))
    }
