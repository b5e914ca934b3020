package app.host.hq

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Home — 200 with the home view for the caller's human and tenant. */
internal class HomeRouteHandler(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val service: HqReadService,
) {
    /**
     * The home view is scoped by both the caller's human and tenant, so both come from the
     * authorized access.
     */
    suspend operator fun invoke(routing: RoutingContext) {
        val call = routing.call
        val access = requireHqAccess(call, accessAuthorizer) ?: return
        call.respond(service.home(access.human, access.tenantId))
    }
}
