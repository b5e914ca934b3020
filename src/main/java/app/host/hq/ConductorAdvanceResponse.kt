/*
 * Advances a conductor work item from an HTTP call. The JSON body is bounded and decoded, then
 * passed to the service with the access context, the company mode and the id path parameter.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorAdvanceRequest
import app.host.executive.ConductorWorkItem

import io.ktor.server.request.receiveText
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.Json

suspend fun RoutingContext.conductorAdvanceResponse(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
): ConductorWorkItem {
    // The body is read and size-checked before the service and the path id are looked at.
    val body = call.receiveText()
    // The limit counts the UTF-16 characters of the received text, not bytes. A longer body fails
    // here with an IllegalArgumentException.
    require(body.length <= 65536) { "Company request exceeds the bounded payload size" }
    val request = Json.decodeFromString(ConductorAdvanceRequest.serializer(), body)
    val service = serviceProvider()
    val mode = call.companyMode()
    return service.conductorAdvance(
        context,
        mode,
        requireNotNull(call.parameters["id"]),
        request,
    )
}
