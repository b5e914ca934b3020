/*
 * Turns a JSON request body into a consultation by passing its question, data mode and decision
 * id, with the caller's access context, to the provided service.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.contracts.http.CompanyConsultRequest
import app.shared.domain.CompanyConsultation
import io.ktor.server.request.receiveText
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.Json

suspend fun RoutingContext.companyConsultResponse(
    serviceProvider: () -> CompanyOperatingSystemService,
    accessContext: HqAccessContext,
): CompanyConsultation {
    val body = call.receiveText()
    // Request bodies are capped at 64 KiB before decoding
    require(body.length <= 65536) { "Company request exceeds the bounded payload size" }
    // Malformed or mismatched JSON makes decoding throw, so the service is never called.
    val envelope = Json.decodeFromString(CompanyConsultRequest.serializer(), body)
    return serviceProvider().consult(accessContext, envelope.question, envelope.dataMode, envelope.decisionId)
}
