package app.host.mentalthinking

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ValidateCompactionResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Validates the compaction named by the `compactionId` path parameter and
 * responds with the validation result.
 */
suspend fun RoutingContext.validateCompactionRoute(compactionService: CompactionService) {
    // Read from the path, not the query, so the route must declare the segment.
    val compactionId = call.parameters["compactionId"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "compactionId is required"))
        return
    }
    // Only an absent compactionId is rejected here; the service result is returned as is, so an
    // unknown or invalid compaction still answers with the default status.
    val response: ValidateCompactionResponse = compactionService.validateCompaction(compactionId)
    call.respond(response)
}
