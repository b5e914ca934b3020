/*
 * Returns the tenant's evidence once HQ access is granted, with no role check or SQLException
 * handling.
 */
package app.host.hq

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.hqEvidence(accessAuthorizer: HqAccessAuthorizer, service: HqReadService) {
    val context = call.requireHqAccess(accessAuthorizer) ?: return
    call.respond(service.evidence(context.tenantId))
}
