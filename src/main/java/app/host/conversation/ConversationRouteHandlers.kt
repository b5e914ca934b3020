/*
 * Turns the conversation services and runtimes into route handlers: each factory takes its
 * collaborators once and returns a suspend RoutingContext lambda that calls the matching route
 * function or route object with them on every request. Factories that build a route object, such
 * as ConversationDetailRoute, StopQuickChatRoute or AgentRunRoute, create it when the factory
 * runs, so one instance serves every request to that route, while the other factories capture only
 * their collaborators. Nullable runtimes and services are passed through unchanged to the route
 * code.
 */
package app.host.conversation

import app.host.agent.AgentResponseRuntime
import io.ktor.server.routing.RoutingContext

// The request handlers conversationRoutes mounts, each bound to its collaborators once at setup.

internal typealias ConversationHandler = suspend RoutingContext.() -> Unit

/**
 * The handler receives service before quickChatRuntime, the reverse of this factory's parameter
 * order, so the two must not be matched by position when either signature changes.
 */
internal fun createConversationHandler(
    quickChatRuntime: QuickChatResponseRuntime?,
    service: ConversationService,
    desktopCreation: DesktopConversationCreation?,
): ConversationHandler = { handleCreateConversation(service, quickChatRuntime, desktopCreation) }

internal fun getConversationHandler(service: ConversationService): ConversationHandler {
    // Built here, outside the lambda, so every detail request shares this one route instance and
    // any state it holds.
    val route = ConversationDetailRoute(service)
    return { route(this) }
}

internal fun updateConversationHandler(service: ConversationService): ConversationHandler = { updateConversationRoute(service) }

internal fun deleteConversationHandler(quickChatRuntime: QuickChatResponseRuntime?, service: ConversationService): ConversationHandler =
    { deleteConversationRoute(service, quickChatRuntime) }

internal fun updateQuickChatSettingsHandler(service: ConversationService): ConversationHandler = { updateQuickChatSettingsRoute(service) }

internal fun executiveOptionsHandler(executiveChatService: ExecutiveChatService?): ConversationHandler =
    { respondExecutiveOptions(executiveChatService) }

internal fun executiveJoinHandler(executiveChatService: ExecutiveChatService?): ConversationHandler =
    { respondExecutiveJoin(executiveChatService) }

internal fun messagesHandler(service: ConversationService): ConversationHandler = { respondConversationMessages(service) }

internal fun postMessageHandler(execution: ConversationExecutionService): ConversationHandler = { postMessageRoute(execution) }

internal fun modelResponseHandler(quickChatRuntime: QuickChatResponseRuntime?, service: ConversationService): ConversationHandler =
    { quickChatRoute(quickChatRuntime, service) }

internal fun modelRunHandler(quickChatRuntime: QuickChatResponseRuntime?): ConversationHandler = { getQuickChatRun(quickChatRuntime) }

internal fun startModelResponseHandler(quickChatRuntime: QuickChatResponseRuntime?): ConversationHandler = { startQuickChatRun(quickChatRuntime) }

internal fun stopModelResponseHandler(quickChatRuntime: QuickChatResponseRuntime?): ConversationHandler {
    // Unlike the other route objects, this one is called through handle rather than invoked
    // directly.
    val route = StopQuickChatRoute(quickChatRuntime)
    return { route.handle(this) }
}

internal fun startAgentResponseHandler(agentRuntime: AgentResponseRuntime?): ConversationHandler = { startAgentResponse(agentRuntime) }

internal fun stopAgentResponseHandler(agentRuntime: AgentResponseRuntime?): ConversationHandler = { stopAgentRun(agentRuntime) }

/** The conversation's active agent run. */
internal fun agentRunHandler(agentRuntime: AgentResponseRuntime?): ConversationHandler = { getAgentRun(agentRuntime) }

/** One agent run of the conversation, by id. */
internal fun agentRunByIdHandler(agentRuntime: AgentResponseRuntime?): ConversationHandler {
    val route = AgentRunRoute(agentRuntime)
    return { route(this) }
}

internal fun coordinationTurnHandler(agentRuntime: AgentResponseRuntime?): ConversationHandler {
    // Created once per factory call, like the other route objects, rather than once per request.
    val route = CoordinationTurnRoute(agentRuntime)
    return { route(this) }
}

internal fun markReadHandler(service: ConversationService): ConversationHandler = { handleMarkRead(service) }

internal fun addMembersHandler(service: ConversationService): ConversationHandler {
    // Adding and removing members use separate route objects, each built once and then reused for
    // every request.
    val route = AddMemberRoute(service)
    return { route(this) }
}

internal fun removeMemberHandler(service: ConversationService): ConversationHandler {
    val route = RemoveMemberRoute(service)
    return { route(this) }
}

internal fun agentsHandler(service: ConversationService): ConversationHandler {
    val route = AgentListRoute(service)
    return { route(this) }
}
