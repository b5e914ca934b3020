/*
 * Answers the ops cost request with the operations cost for the caller's tenant, once opsContext
 * admits the call.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.opsCostRoute(accessAuthorizer: HqAccessAuthorizer, queryService: OperationsQueryService) {
    val ctx = opsContext(call, accessAuthorizer) ?: return
    call.respond(queryService.operationsCost(ctx.tenantId))
}
