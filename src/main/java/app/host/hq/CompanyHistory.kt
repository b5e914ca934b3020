/*
 * Returns the history payloads visible to the access context, in the company mode read from the
 * call, fetching the service anew on each request.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.domain.CompanyOperatingPayload
import io.ktor.server.routing.RoutingContext

suspend fun companyHistory(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
    routingContext: RoutingContext,
): List<CompanyOperatingPayload.History> =
    companyResponse {
        serviceProvider().history(context, routingContext.call.companyMode())
    }
