/*
 * Serves an HQ audit request by first checking access for the call, then responding with the audit
 * data for the caller's tenant.
 */
package app.host.hq

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class HqAuditRoute(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val service: HqReadService,
) {
    suspend operator fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // A null access result ends the handler here, and no response is sent from this
            // method.
            val context = call.requireHqAccess(accessAuthorizer) ?: return
            call.respond(service.audit(context.tenantId))
        }
    }
}
