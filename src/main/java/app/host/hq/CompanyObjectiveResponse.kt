/*
 * Creates a company objective from a JSON request body. The text is read, size-checked and decoded
 * into the objective envelope, and its fields go by name, with the caller's access context, to the
 * provided service.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.contracts.http.CompanyObjectiveRequest
import app.shared.domain.CompanyObjective
import io.ktor.server.request.receiveText
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.Json

suspend fun RoutingContext.companyObjectiveResponse(
    serviceProvider: () -> CompanyOperatingSystemService,
    accessContext: HqAccessContext,
): CompanyObjective {
    val body = call.receiveText()
    // Request bodies are capped at 64 KiB before decoding
    require(body.length <= 65536) { "Company request exceeds the bounded payload size" }
    val envelope = Json.decodeFromString(CompanyObjectiveRequest.serializer(), body)
    // The provider is invoked only after decoding succeeds, and the body's idempotency key is
    // passed through as key.
    return serviceProvider().createObjective(
        context = accessContext,
        mode = envelope.dataMode,
        key = envelope.idempotencyKey,
        title = envelope.title,
        description = envelope.description,
        businessOutcome = envelope.businessOutcome,
        domain = envelope.domain,
        supportingDomains = envelope.supportingDomains,
        evidenceRefs = envelope.evidenceRefs,
    )
}
