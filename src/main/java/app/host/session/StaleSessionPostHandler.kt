/*
 * Reports whether one session is stale: the id path parameter goes to
 * StaleSessionDetector.checkSession, and its answer is sent back under a single "stale" key.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class StaleSessionPostHandler(private val staleSessionDetector: StaleSessionDetector) {
    suspend fun handle(context: RoutingContext) {
        // A missing id ends the request here with 400, so the detector is never called.
        val id = context.call.parameters["id"]
            ?: return context.call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"))
        val stale = staleSessionDetector.checkSession(id)
        context.call.respond(mapOf("stale" to stale))
    }
}
