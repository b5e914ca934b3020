/*
 * Responds with the service's knowledge graph, capped by the optional limit query parameter.
 */
package app.host.mentalthinking

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.getKnowledgeGraph(mentalThinkingService: MentalThinkingService) {
    // A missing or non-numeric limit, such as "abc", becomes 500.
    val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 500
    call.respond(mentalThinkingService.knowledgeGraph(limit))
}
