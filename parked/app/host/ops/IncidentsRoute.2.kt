package app.host.ops

import app.host.hq.HqAccessAuthorizer
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.incidentsRoute(
    accessAuthorizer: HqAccessAuthorizer,
    incidentService: IncidentService,
) {
    // When opsContext returns null, nothing further is sent from this route.
    val ctx = opsContext(call, accessAuthorizer) ?: return
    // Incidents are listed only for the caller's tenant, never across tenants.
    call.respond(incidentService.incidents(ctx.tenantId))
}
