/*
 * Fetches one page of the conversation named by the path id, using the optional before query
 * parameter as a numeric cursor.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.domain.CompanyConversationPage

import io.ktor.server.routing.RoutingContext

internal suspend fun conversationPageRoute(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
    get: RoutingContext,
): CompanyConversationPage {
    // An absent before passes null; a present non-numeric value throws IllegalArgumentException.
    val before = get.call.request.queryParameters["before"]?.let {
        it.toLongOrNull() ?: throw IllegalArgumentException("Invalid conversation page cursor")
    }
    return serviceProvider().conversation(
        context,
        get.call.companyMode(),
        requireNotNull(get.call.parameters["id"]),
        before,
    )
}
