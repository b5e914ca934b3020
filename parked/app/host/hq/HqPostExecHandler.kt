package app.host.hq

import app.host.engineering.AxiomTechnologyExecutiveService
import app.host.security.SorenSecurityExecutiveService

import io.ktor.server.routing.RoutingContext

internal class HqPostExecHandler(
    private val axiomService: AxiomTechnologyExecutiveService,
    private val sorenService: SorenSecurityExecutiveService,
    private val accessAuthorizer: HqAccessAuthorizer,
) {
    suspend operator fun invoke(context: RoutingContext) {
        // Same call as the GET handler except method = "POST"; advisoryOnly stays true here too,
        // so a POST does not switch off advisory mode.
        handleHqExec(context.call, axiomService, sorenService, accessAuthorizer, advisoryOnly = true, method = "POST")
    }
}
