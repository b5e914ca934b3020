/*
 * Lists the integrations of the requesting tenant once the HQ access check for the call passes.
 */
package app.host.hq

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class HqIntegrationsRoute(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val service: HqReadService,
) {
    suspend operator fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // If the check yields null, nothing further happens here and the service is not
            // called.
            val context = call.requireHqAccess(accessAuthorizer) ?: return
            call.respond(service.integrations(context.tenantId))
        }
    }
}
