/*
 * Looks up one conflict by the path id through ConflictResolutionService.find and sends it back. A
 * missing id gets a 400 VALIDATION error and a null lookup gets a 404 NOT_FOUND error. Each error
 * branch returns early, so only one response is sent.
 */
package app.host.session

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Handler cho GET trả về conflict theo path `id`. */
class ConflictDetailHandler(
    private val conflictResolutionService: ConflictResolutionService,
) {
    suspend fun handle(context: RoutingContext) {
        val id = context.call.parameters["id"] ?: run {
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
            return
        }
        val dto = conflictResolutionService.find(id)
        if (dto == null) {
            // The status is set before respond, so the error body goes out with 404.
            context.call.response.status(HttpStatusCode.NotFound)
            context.call.respond(ErrorResponse(code = "NOT_FOUND", message = "conflict not found"))
            return
        }
        context.call.respond(dto)
    }
}
