/*
 * Answers an operations-cost request with cost data for the caller's tenant, and returns without
 * querying when the ops access check yields no context.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.operationsCostRoute(
    accessAuthorizer: HqAccessAuthorizer,
    queryService: OperationsQueryService,
) {
    val ctx = opsContext(call, accessAuthorizer) ?: return
    call.respond(queryService.operationsCost(ctx.tenantId))
}
