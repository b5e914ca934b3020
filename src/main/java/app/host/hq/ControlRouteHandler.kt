package app.host.hq

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Control — 200 with the control view of the caller's tenant (read-only). */
internal class ControlRouteHandler(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val service: HqReadService,
) {
    /**
     * The tenant is taken from the authorized access rather than the request, which keeps control
     * views per tenant.
     */
    suspend operator fun invoke(routing: RoutingContext) {
        val call = routing.call
        val access = requireHqAccess(call, accessAuthorizer) ?: return
        call.respond(service.control(access.tenantId))
    }
}
