/*
 * Responds with the support service's data for the tenant taken from the ops access context, and a
 * null context ends the handler before any query.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.supportRoute(
    accessAuthorizer: HqAccessAuthorizer,
    supportService: SupportService,
) {
    val ctx = opsContext(call, accessAuthorizer) ?: return
    call.respond(supportService.support(ctx.tenantId))
}
