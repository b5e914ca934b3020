/*
 * Builds the ops health report by probing every OpsComponent for the caller's tenant and sending
 * the results.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

private suspend fun opsHealthRoute(
    routingContext: RoutingContext,
    accessAuthorizer: HqAccessAuthorizer,
    healthService: OperationalHealthService,
) = with(routingContext) {
    val ctx = opsContext(call, accessAuthorizer) ?: return@with
    // Probes run one after another in OpsComponent declaration order, so the list keeps that
    // order.
    val services = OpsComponent.entries.map { component ->
        healthService.probeComponent(component, ctx.tenantId)
    }
    call.respond(services)
}
