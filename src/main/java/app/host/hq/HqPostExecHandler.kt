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
        // Same call as the GET handler except method = "POST"; isAxiom stays true here too.
        handleHqExec(context.call, axiomService, sorenService, accessAuthorizer, isAxiom = true, method = "POST")
    }
}
