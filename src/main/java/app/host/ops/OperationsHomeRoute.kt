/*
 * Answers with the health service's operations home view for the caller's tenant.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.operationsHomeRoute(
    accessAuthorizer: HqAccessAuthorizer,
    healthService: OperationalHealthService,
) {
    // A null context returns before anything is built.
    val ctx = opsContext(call, accessAuthorizer) ?: return
    call.respond(healthService.operationsHome(ctx.tenantId))
}
