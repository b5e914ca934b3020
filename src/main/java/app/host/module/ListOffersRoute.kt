/*
 * Returns the catalogue service's list of offers as it comes.
 */
package app.host.module

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondListOfOffers(service: CommercialCatalogueService) {
    call.respond(service.listOfOffers())
}
