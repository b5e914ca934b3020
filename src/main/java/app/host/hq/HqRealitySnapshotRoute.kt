/*
 * Returns a reality snapshot for one subject within the caller's tenant after HQ access is granted
 * for the call.
 */
package app.host.hq

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class HqRealitySnapshotRoute(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val service: HqReadService,
) {
    suspend operator fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val context = call.requireHqAccess(accessAuthorizer) ?: return
            // When the "subject" query parameter is absent, a fixed default subject is used, so a
            // missing parameter still reaches the service.
            val subject = call.request.queryParameters["subject"] ?: "rowan"
            call.respond(service.reality(subject, context.tenantId))
        }
    }
}
