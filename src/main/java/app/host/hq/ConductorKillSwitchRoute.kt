/*
 * Decodes a POST body into a ConductorKillSwitchRequest and passes it, with the access context and
 * the call's company mode, to the service, returning the resulting snapshot.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorKillSwitchRequest
import app.host.executive.ConductorStatusSnapshot

import io.ktor.server.request.receiveText
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal suspend fun conductorKillSwitchRoute(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
    post: RoutingContext,
): ConductorStatusSnapshot {
    val body = post.call.receiveText()
    // Caps the body at 65536 characters before JSON decoding; a longer body fails require with
    // IllegalArgumentException.
    require(body.length <= 65536) { "Company request exceeds the bounded payload size" }
    val request = Json.decodeFromString<ConductorKillSwitchRequest>(body)
    return serviceProvider().conductorKillSwitch(context, post.call.companyMode(), request)
}
