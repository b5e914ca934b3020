/*
 * Reads the raw body of a chat call, bounds its length, decodes it as JSON and forwards the data
 * mode, request key and question with the route's id to the provider's service, returning the
 * resulting chat turn.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.contracts.http.CompanyChatRequest
import app.shared.domain.CompanyChatTurn

import io.ktor.server.request.receiveText
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.Json

internal suspend fun RoutingContext.sendCompanyChatResponse(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
): CompanyChatTurn {
    val body = call.receiveText()
    // Reject request bodies longer than 64 KiB characters.
    require(body.length <= 65536) { "Company request exceeds the bounded payload size" }
    // Malformed JSON makes this throw a SerializationException, so sendChat is never reached.
    val request = Json.decodeFromString(CompanyChatRequest.serializer(), body)
    return serviceProvider().sendChat(
        context,
        request.dataMode,
        requireNotNull(call.parameters["id"]),
        request.requestKey,
        request.question,
    )
}
