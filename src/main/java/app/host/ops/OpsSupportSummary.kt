/*
 * Returns the support summary for the caller's tenant once opsContext admits the request. On null,
 * the handler stops without sending any response of its own.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.opsSupportSummary(
    accessAuthorizer: HqAccessAuthorizer,
    supportService: SupportService,
) {
    val ctx = opsContext(call, accessAuthorizer) ?: return
    call.respond(supportService.support(ctx.tenantId))
}
