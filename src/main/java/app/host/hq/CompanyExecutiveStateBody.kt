/*
 * Returns the service's registry of executive states for the access context and the call's company
 * mode, reading no other request input.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.domain.CompanyExecutiveState
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.companyExecutiveStatePayload(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
): List<CompanyExecutiveState> = serviceProvider().registry(context, call.companyMode())
