/*
 * Serves the compaction records of one target, named by the targetType and targetId query
 * parameters. Checks run in order, first that both parameters are present and then that targetType
 * parses, and the first failure returns a 400 VALIDATION error without calling the service.
 * Otherwise the service's result is sent as the body.
 */
package app.host.mentalthinking

import app.shared.contracts.http.CompactionTargetTypeDto
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.compactionRecordsRoute(compactionService: CompactionService) {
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

    // Enum valueOf needs the exact constant name and throws otherwise; runCatching turns that into
    // null for the 400 below.
    val targetType = runCatching { CompactionTargetTypeDto.valueOf(targetTypeRaw) }.getOrNull()
    if (targetType == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "invalid targetType: $targetTypeRaw"))
        return
    }

    val records = compactionService.listCompactionRecords(targetType, targetId)
    call.respond(records)
}
