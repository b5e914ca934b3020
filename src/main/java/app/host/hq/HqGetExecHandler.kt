package app.host.hq

import app.host.engineering.AxiomTechnologyExecutiveService
import app.host.security.SorenSecurityExecutiveService

import io.ktor.server.routing.RoutingContext

internal class HqGetExecHandler(
    private val axiomService: AxiomTechnologyExecutiveService,
    private val sorenService: SorenSecurityExecutiveService,
    private val accessAuthorizer: HqAccessAuthorizer,
) {
    suspend operator fun invoke(context: RoutingContext) {
        // Both GET and POST pass isAxiom = true (the AXIOM route); the method string is all that
        // tells the two apart.
        handleHqExec(context.call, axiomService, sorenService, accessAuthorizer, isAxiom = true, method = "GET")
    }
}
