/*
 * Reports company usage between two query-string instants, passing the access context, the call's
 * company mode and an optional objectiveId filter to the provided service.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.domain.CompanyUsage
import io.ktor.server.routing.RoutingContext
import kotlinx.datetime.Instant

suspend fun RoutingContext.companyUsageResponse(
    serviceProvider: () -> CompanyOperatingSystemService,
    accessContext: HqAccessContext,
): CompanyUsage {
    // A missing or unparsable bound throws before the service is reached.
    val from = Instant.parse(call.request.queryParameters["from"] ?: throw IllegalArgumentException("from is required"))
    val to = Instant.parse(call.request.queryParameters["to"] ?: throw IllegalArgumentException("to is required"))
    return serviceProvider().usage(
        context = accessContext,
        mode = call.companyMode(),
        from = from,
        to = to,
        objectiveId = call.request.queryParameters["objectiveId"],
    )
}
