/*
 * Lists activity events, optionally narrowed by the objectiveId query parameter; unlike
 * companyActivity it reads no path id.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.domain.CompanyOperatingEvent
import io.ktor.server.routing.RoutingContext

suspend fun companyObjectiveActivity(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
    routingContext: RoutingContext,
): List<CompanyOperatingEvent> =
    companyResponse {
        // No executiveId is passed, so this call relies on that parameter's default in activity.
        serviceProvider().activity(
            context = context,
            mode = routingContext.call.companyMode(),
            objectiveId = routingContext.call.request.queryParameters["objectiveId"],
        )
    }
