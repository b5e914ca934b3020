package app.host.module

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Lists all plans.
 *
 * Responds with the list of CommercialPlanDto from the catalogue service.
 */
internal class ListPlansHandler(private val svc: CommercialCatalogueService) {
    /**
     * Responds with the default 200 status; no exception from the service is caught here.
     */
    suspend operator fun invoke(ctx: RoutingContext) {
        ctx.call.respond(svc.listOfPlans())
    }
}
