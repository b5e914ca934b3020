/*
 * Returns the coordination messages for the conversation named by the cid route parameter.
 */
package app.host.orchestration

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class CoordinationHandler(private val service: OrchestrationService) {
    suspend operator fun invoke(get: RoutingContext) {
        // A missing cid is answered with 400 and a VALIDATION error, and the service is not
        // called.
        val cid = get.call.parameters["cid"] ?: return get.call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION", "cid is required"),
        )
        val messages = service.coordinationForConversation(cid)
        get.call.respond(messages)
    }

}
