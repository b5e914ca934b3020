/*
 * Responds with usage data for the tenant taken from the call's access context, but only after the
 * HQ access check passes.
 */
package app.host.hq

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class HqUsageRoute(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val service: HqReadService,
) {
    suspend operator fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // A null access result returns early and skips the usage read.
            val context = call.requireHqAccess(accessAuthorizer) ?: return
            call.respond(service.usage(context.tenantId))
        }
    }
}
