package app.host.orchestration

import app.shared.contracts.http.AgentQuestionResponse

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleOpenQuestions(service: OrchestrationService) {
    // Returning after responding keeps the empty-list fallback below from sending a second
    // response.
    call.queryParameters["conversationId"]?.let { cid -> call.respond(service.openQuestionsForConversation(cid)); return }
    // Without a conversationId there are no open questions to list.
    call.respond(emptyList<AgentQuestionResponse>())
}
