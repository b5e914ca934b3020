package app.host.module

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Lists all bundles.
 *
 * Responds with the list of ModuleBundleDto from the catalogue service.
 */
internal class ListBundlesHandler(private val svc: CommercialCatalogueService) {
    /**
     * Responds with the default 200 status; no exception from the service is caught here.
     */
    suspend operator fun invoke(ctx: RoutingContext) {
        ctx.call.respond(svc.listOfBundles())
    }
}
