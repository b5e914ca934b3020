/*
 * Sends the query service's backup result as the response, but only after opsContext yields a
 * context for the call.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

private suspend fun opsBackupRoute(
    routingContext: RoutingContext,
    accessAuthorizer: HqAccessAuthorizer,
    queryService: OperationsQueryService,
) = with(routingContext) {
    // Only the null check matters here; the context itself goes unused.
    opsContext(call, accessAuthorizer) ?: return@with
    call.respond(queryService.backup())
}
