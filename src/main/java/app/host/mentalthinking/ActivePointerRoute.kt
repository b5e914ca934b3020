/*
 * Looks up the active context pointer for the target given by the targetType and targetId query
 * parameters, answering 400 if either is missing, 404 if the service finds none, and the pointer
 * otherwise.
 */
package app.host.mentalthinking

import app.shared.contracts.http.ActiveContextPointerDto
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.activePointerRoute(compactionService: CompactionService) {
    // The return inside run leaves the whole route, so nothing after it runs.
    val targetType = call.request.queryParameters["targetType"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "targetType is required"))
        return
    }
    val targetId = call.request.queryParameters["targetId"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "targetId is required"))
        return
    }
    val pointer: ActiveContextPointerDto? = compactionService.activePointer(targetType, targetId)
    if (pointer == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse("NOT_FOUND", "no active pointer"))
        return
    }
    call.respond(pointer)
}
