/*
 * Ktor route handler that responds with the release list from the operations query service.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import app.shared.contracts.http.HqReleasesDto

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.listReleasesRoute(accessAuthorizer: HqAccessAuthorizer, queryService: OperationsQueryService) {
    // A null ops context ends the handler before any query runs.
    opsContext(call, accessAuthorizer) ?: return
    call.respond(queryService.releases())
}
