/*
 * Answers a request with the incidents of the caller's tenant.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.incidentsRoute(
    accessAuthorizer: HqAccessAuthorizer,
    incidentService: IncidentService,
) {
    // A null context ends the handler before any query, and otherwise its tenant id scopes the
    // lookup.
    val ctx = opsContext(call, accessAuthorizer) ?: return
    call.respond(incidentService.incidents(ctx.tenantId))
}
