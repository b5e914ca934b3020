/*
 * Returns the activity for the conversation named by the cid route parameter.
 */
package app.host.orchestration

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class ActivityHandler(private val service: OrchestrationService) {
    suspend operator fun invoke(get: RoutingContext) {
        // Without cid, the call ends with 400 and a VALIDATION error before the service runs.
        val cid = get.call.parameters["cid"] ?: return get.call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION", "cid is required"),
        )
        val items = service.activityForConversation(cid)
        get.call.respond(items)
    }

}
