/*
 * Appends a company event for an HQ route, reading the request body before the service provider is
 * invoked.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.contracts.http.CompanyEventRequest
import app.shared.domain.CompanyOperatingEvent
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.appendCompanyEvent(
    serviceProvider: () -> CompanyOperatingSystemService,
    access: HqAccessContext,
): CompanyOperatingEvent {
    val request = call.companyRequest<CompanyEventRequest>()
    val service = serviceProvider()
    // No path parameter is used here; every argument except access comes from the request body.
    return service.append(
        access,
        request.dataMode,
        request.deduplicationKey,
        request.objectiveId,
        request.payload,
        request.parentEventId,
    )
}
