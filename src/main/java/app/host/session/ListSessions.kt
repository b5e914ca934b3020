/*
 * Lists sessions, optionally filtered by status and conversationId query parameters, and responds
 * with whatever SessionService.list returns for the parsed filters.
 */
package app.host.session

import app.shared.contracts.http.SessionStatusDto
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun listSessions(sessionService: SessionService, get: RoutingContext) {
    // Status must match an enum constant name exactly, since valueOf is case-sensitive.
    val status = get.call.request.queryParameters["status"]
    val conversationId = get.call.request.queryParameters["conversationId"]
    // An unknown status value is treated as no status filter
    val dto = status?.let { runCatching { SessionStatusDto.valueOf(it) }.getOrNull() }
    // A missing conversationId is passed on as null.
    get.call.respond(sessionService.list(dto, conversationId))
}
