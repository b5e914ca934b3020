/*
 * Answers a request with the security events of the caller's tenant, read through the query
 * service.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.securityEventsRoute(
    accessAuthorizer: HqAccessAuthorizer,
    queryService: OperationsQueryService,
) {
    // Stops early on a null context.
    val ctx = opsContext(call, accessAuthorizer) ?: return
    call.respond(queryService.securityEvents(ctx.tenantId))
}
