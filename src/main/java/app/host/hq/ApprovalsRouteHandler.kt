/*
 * Returns the approvals view from HqReadService once the HQ access check passes.
 */
package app.host.hq

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Approvals — read-only; requires HQ access. */
internal class ApprovalsRouteHandler(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val service: HqReadService,
) {
    suspend operator fun invoke(routing: RoutingContext) {
        val call = routing.call
        // A null access result ends the handler here, before the service is queried.
        requireHqAccess(call, accessAuthorizer) ?: return
        call.respond(service.approvals())
    }
}
