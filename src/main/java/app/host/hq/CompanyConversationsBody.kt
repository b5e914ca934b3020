/*
 * Returns the conversations the service lists for the access context, the call's company mode and
 * a search text.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.domain.CompanyConversation
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.companyConversationsPayload(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
): List<CompanyConversation> {
    val service = serviceProvider()
    // A missing q parameter becomes an empty string.
    return service.conversations(context, call.companyMode(), call.request.queryParameters["q"].orEmpty())
}
