/*
 * Reads the POST body as text, decodes it into an ExecutiveOperatingLevelUpdateRequest and passes
 * it to the service with the access context, company mode and path id, returning the record the
 * service gives back.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ExecutiveOperatingLevelRecord
import app.host.executive.ExecutiveOperatingLevelUpdateRequest

import io.ktor.server.request.receiveText
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal suspend fun operatingLevelUpdateRoute(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
    post: RoutingContext,
): ExecutiveOperatingLevelRecord {
    val body = post.call.receiveText()
    // Oversized bodies fail here, before any JSON decoding.
    require(body.length <= 65536) { "Company request exceeds the bounded payload size" }
    val request = Json.decodeFromString<ExecutiveOperatingLevelUpdateRequest>(body)
    return serviceProvider().updateOperatingLevel(
        context,
        post.call.companyMode(),
        requireNotNull(post.call.parameters["id"]),
        request,
    )
}
