/*
 * Answers a request with one health probe per ops component for the caller's tenant.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.componentHealthRoute(
    accessAuthorizer: HqAccessAuthorizer,
    healthService: OperationalHealthService,
) {
    val ctx = opsContext(call, accessAuthorizer) ?: return
    // The list follows the declaration order of OpsComponent.entries.
    val all = OpsComponent.entries.map { healthService.probeComponent(it, ctx.tenantId) }
    call.respond(all)
}
