/*
 * Returns the service's instructions for the conversation named by the cid path parameter.
 */
package app.host.orchestration

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleConversationInstructions(service: OrchestrationService) {
    // A missing cid gets a 400 VALIDATION reply and returns before the service runs.
    val cid = call.parameters["cid"] ?: call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "cid is required")).let { return }
    call.respond(service.instructionsForConversation(cid))
}
