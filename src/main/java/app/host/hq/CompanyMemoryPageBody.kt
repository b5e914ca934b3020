/*
 * Reads paging values from the query string and asks the service for one page of company memory.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.domain.CompanyMemoryPage
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.companyMemoryPagePayload(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
): CompanyMemoryPage {
    val query = call.request.queryParameters
    // An absent limit defaults to 50, but a non-numeric one such as "abc" throws rather than
    // falling back.
    val limit = query["limit"]?.let { value -> value.toIntOrNull() ?: throw IllegalArgumentException("Invalid company memory page size") } ?: 50
    return serviceProvider().memory(context, call.companyMode(), query["objectiveId"], query["before"], limit)
}
