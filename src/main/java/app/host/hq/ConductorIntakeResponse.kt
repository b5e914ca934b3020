/*
 * Takes a conductor intake from an HTTP call. The JSON body is bounded and decoded, then handed to
 * the service with the access context and the company mode, and the service's work item is
 * returned.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorIntakeRequest
import app.host.executive.ConductorWorkItem

import io.ktor.server.request.receiveText
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.Json

suspend fun RoutingContext.conductorIntakeResponse(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
): ConductorWorkItem {
    // The body is read and size-checked before the service is touched.
    val body = call.receiveText()
    require(body.length <= 65536) { "Company request exceeds the bounded payload size" }
    // Malformed or mismatched JSON makes decodeFromString throw, so the service provider is never
    // invoked.
    val request = Json.decodeFromString(ConductorIntakeRequest.serializer(), body)
    return serviceProvider().conductorIntake(
        context,
        call.companyMode(),
        request,
    )
}
