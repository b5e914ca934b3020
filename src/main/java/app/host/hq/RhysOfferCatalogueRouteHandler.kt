/*
 * Serves the RHYS offer catalogue to verified HQ callers, returning the service's offerCatalogue
 * after the same access check used by the consult route.
 */
package app.host.hq

import app.host.commercial.RhysRevenueExecutiveService
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RhysOfferCatalogueRouteHandler(
    private val serviceProvider: () -> RhysRevenueExecutiveService,
    private val accessAuthorizer: HqAccessAuthorizer
) {
    suspend fun RoutingContext.handle() {
        call.requireVerifiedRhysHqContext(accessAuthorizer) ?: return
        call.respond(serviceProvider().offerCatalogue)
    }
}
