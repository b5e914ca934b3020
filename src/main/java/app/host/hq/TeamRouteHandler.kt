/*
 * Returns the team of the caller's tenant after the HQ access check.
 */
package app.host.hq

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Team — 200 with the team of the caller's tenant. */
internal class TeamRouteHandler(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val service: HqReadService,
) {
    suspend operator fun invoke(routing: RoutingContext) {
        val call = routing.call
        // The tenant id is taken from the access result, and a null result returns before any
        // lookup.
        val access = requireHqAccess(call, accessAuthorizer) ?: return
        call.respond(service.team(access.tenantId))
    }
}
