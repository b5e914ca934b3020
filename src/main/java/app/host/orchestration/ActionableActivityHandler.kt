/*
 * Serves a GET route by asking the service for actionable activity and sending the result as the
 * response body.
 */
package app.host.orchestration

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class ActionableActivityHandler(private val service: OrchestrationService) {
    suspend operator fun invoke(get: RoutingContext) {
        val items = service.actionableActivity()
        get.call.respond(items)
    }

}
