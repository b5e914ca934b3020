/*
 * Returns the service's operating-level records for the given access context and the call's
 * company mode; no other request input is read.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ExecutiveOperatingLevelRecord

import io.ktor.server.routing.RoutingContext

internal suspend fun operatingLevelsRoute(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
    get: RoutingContext,
): List<ExecutiveOperatingLevelRecord> = serviceProvider().operatingLevels(context, get.call.companyMode())
