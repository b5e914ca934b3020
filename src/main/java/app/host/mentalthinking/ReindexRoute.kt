package app.host.mentalthinking

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * POST handler that triggers a reindex and returns its result.
 */
suspend fun RoutingContext.reindexRoute(mentalThinkingService: MentalThinkingService) {
    // The request waits for the whole reindex and responds only after it returns.
    call.respond(mentalThinkingService.reindex())
}
