/*
 * Serves one executive's activity feed. The executive id comes from the path, an optional
 * objective filter comes from the query, and a fresh service is obtained for each request.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.domain.CompanyOperatingEvent
import io.ktor.server.routing.RoutingContext

suspend fun companyActivity(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
    routingContext: RoutingContext,
): List<CompanyOperatingEvent> =
    companyResponse {
        serviceProvider().activity(
            context = context,
            mode = routingContext.call.companyMode(),
            executiveId = requireNotNull(routingContext.call.parameters["id"]),
            objectiveId = routingContext.call.request.queryParameters["objectiveId"],
        )
    }
