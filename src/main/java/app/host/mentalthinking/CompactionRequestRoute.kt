/*
 * Looks up the single compaction request for one target, named by the targetType and targetId
 * query parameters. The checks match the records route: a missing parameter, or a targetType that
 * is not an exact enum constant name, gives a 400 VALIDATION error before the service runs. A null
 * lookup becomes a 404 NOT_FOUND error, and any other result is sent as the body.
 */
package app.host.mentalthinking

import app.shared.contracts.http.CompactionTargetTypeDto
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.compactionRequestRoute(compactionService: CompactionService) {
    val targetTypeRaw = call.request.queryParameters["targetType"]
    if (targetTypeRaw == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "targetType is required"))
        return
    }
    val targetId = call.request.queryParameters["targetId"]
    if (targetId == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "targetId is required"))
        return
    }

    val targetType = runCatching { CompactionTargetTypeDto.valueOf(targetTypeRaw) }.getOrNull()
    if (targetType == null) {
        // Setting the status before respond makes the ErrorResponse go out as 400 rather than
        // Ktor's default 200.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "invalid targetType: $targetTypeRaw"))
        return
    }

    val req = compactionService.getCompactionRequest(targetType, targetId)
    if (req == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse(code = "NOT_FOUND", message = "compaction request not found"))
        return
    }
    call.respond(req)
}
