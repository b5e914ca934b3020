/*
 * Resolves a company decision for an HQ route: the request body is read before the service
 * provider is invoked, so a failing read never calls the provider.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.contracts.http.CompanyDecisionResolutionRequest
import app.shared.domain.CompanyOperatingEvent
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.resolveCompanyDecision(
    serviceProvider: () -> CompanyOperatingSystemService,
    access: HqAccessContext,
): CompanyOperatingEvent {
    val request = call.companyRequest<CompanyDecisionResolutionRequest>()
    val service = serviceProvider()
    // The decision id comes from the "id" path parameter, and requireNotNull throws
    // IllegalArgumentException if it is absent.
    return service.resolveDecision(
        access,
        request.dataMode,
        requireNotNull(call.parameters["id"]),
        request.deduplicationKey,
        request.status,
        request.outcome,
    )
}
