/*
 * Serves the same tenant cost lookup as a private function that takes the RoutingContext
 * explicitly.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

private suspend fun opsCostRoute(
    routingContext: RoutingContext,
    accessAuthorizer: HqAccessAuthorizer,
    queryService: OperationsQueryService,
) = with(routingContext) {
    // return@with leaves the with block, with no query run, when opsContext yields null.
    val ctx = opsContext(call, accessAuthorizer) ?: return@with
    call.respond(queryService.operationsCost(ctx.tenantId))
}
