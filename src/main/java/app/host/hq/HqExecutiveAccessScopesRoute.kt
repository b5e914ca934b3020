/*
 * Answers a request for executive access scopes, returning only the scopes of the tenant taken
 * from the access context of the call.
 */
package app.host.hq

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class HqExecutiveAccessScopesRoute(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val service: HqReadService,
) {
    suspend operator fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // Access is checked before any service read, and a null result stops the handler
            // early.
            val context = call.requireHqAccess(accessAuthorizer) ?: return
            call.respond(service.executiveAccessScopes(context.tenantId))
        }
    }
}
