/*
 * Reads the raw body of a rename call, rejects it when oversized, decodes it as JSON and has the
 * provider's service rename the conversation named by the route's id, returning the renamed
 * conversation.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.contracts.http.CompanyConversationRenameRequest
import app.shared.domain.CompanyConversation

import io.ktor.server.request.receiveText
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.Json

internal suspend fun RoutingContext.renameCompanyConversationResponse(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
): CompanyConversation {
    val body = call.receiveText()
    // Reject request bodies longer than 64 KiB characters.
    require(body.length <= 65536) { "Company request exceeds the bounded payload size" }
    val request = Json.decodeFromString(CompanyConversationRenameRequest.serializer(), body)
    // The provider is invoked before requireNotNull checks the id, so a missing id throws
    // IllegalArgumentException only after a service has been obtained.
    return serviceProvider().renameConversation(
        context,
        request.dataMode,
        requireNotNull(call.parameters["id"]),
        request.title,
    )
}
