/*
 * Returns the conductor status snapshot for the caller's access context and the mode read from the
 * call, without reading a request body.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorStatusSnapshot
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.conductorStatusResponse(
    serviceProvider: () -> CompanyOperatingSystemService,
    access: HqAccessContext,
): ConductorStatusSnapshot =
    serviceProvider().conductorStatus(access, call.companyMode())
