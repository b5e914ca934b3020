/*
 * Answers a GET with context usage for one run, passing the query parameters unchanged to
 * ContextAssemblyService.contextUsage.
 */
package app.host.mentalthinking

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * `GET` handler: reports context usage for a run.
 * Requires `agentRunId`; `modelId` and `conversationId` are optional.
 */
internal suspend fun RoutingContext.contextUsageRoute(
    contextAssemblyService: ContextAssemblyService,
) {
    // A missing agentRunId stops the handler with 400 VALIDATION before the service runs.
    val agentRunId = call.request.queryParameters["agentRunId"]
        ?: return call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION", "agentRunId is required"),
        )
    val modelId = call.request.queryParameters["modelId"]
    val conversationId = call.request.queryParameters["conversationId"]
    // Absent optional parameters arrive as null, and the result is sent as-is, with no failure
    // branch.
    call.respond(contextAssemblyService.contextUsage(agentRunId, modelId, conversationId))
}
