/*
 * Ktor route handler that reads a release description from the request body, records it through
 * the query service and returns the new id.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer

import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.recordReleaseRoute(accessAuthorizer: HqAccessAuthorizer, queryService: OperationsQueryService) {
    opsContext(call, accessAuthorizer) ?: return
    val req = call.receive<RecordReleaseRequest>()
    val id = queryService.recordRelease(req.component, req.version, req.sourceSha, req.imageDigest, req.revision,
        req.initiator, req.health, req.rollbackTarget)
    // The response body is a one-entry map keyed releaseId.
    call.respond(mapOf("releaseId" to id))
}
