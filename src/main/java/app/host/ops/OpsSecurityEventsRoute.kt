/*
 * Responds with the caller's tenant security events from the query service, once opsContext yields
 * a context.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

private suspend fun opsSecurityEventsRoute(
    routingContext: RoutingContext,
    accessAuthorizer: HqAccessAuthorizer,
    queryService: OperationsQueryService,
) = with(routingContext) {
    // A null context ends the handler here, before any query runs.
    val ctx = opsContext(call, accessAuthorizer) ?: return@with
    call.respond(queryService.securityEvents(ctx.tenantId))
}
