package app.host.orchestration

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.datetime.Clock

/**
 * Agent heartbeat endpoint.
 *
 * Records a heartbeat for the agent named by the `id` path parameter, with an optional
 * `summary` query parameter, and answers 204 No Content.
 */
internal suspend fun RoutingContext.agentHeartbeatRoute(service: OrchestrationService) {
    val id = call.parameters["id"]
    if (id == null) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"))
        return
    }
    // The server clock stamps the heartbeat, so agents cannot supply their own time.
    val now = Clock.System.now()
    // A missing `summary` query parameter is passed on as null.
    service.recordHeartbeat(id, now, call.queryParameters["summary"])
    call.respond(HttpStatusCode.NoContent)
}
