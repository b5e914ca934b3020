/*
 * Applies a JSON update to one objective and returns the resulting CompanyObjective.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.contracts.http.CompanyObjectiveUpdateRequest
import app.shared.domain.CompanyObjective
import io.ktor.server.routing.RoutingContext

suspend fun updateCompanyObjective(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
    routingContext: RoutingContext,
): CompanyObjective =
    companyResponse {
        serviceProvider().updateObjective(
            context = context,
            objectiveId = requireNotNull(routingContext.call.parameters["id"]),
            request = routingContext.call.companyRequest<CompanyObjectiveUpdateRequest>(),
        )
    }
