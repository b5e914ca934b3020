/*
 * Adapts the POST exec route to the shared handleHqExec, forwarding the call, both executive
 * services, the authorizer and a false flag.
 */
package app.host.hq

import app.host.engineering.AxiomTechnologyExecutiveService
import app.host.security.SorenSecurityExecutiveService
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.orionPostExecRoute(
    axiomService: AxiomTechnologyExecutiveService,
    sorenService: SorenSecurityExecutiveService,
    accessAuthorizer: HqAccessAuthorizer,
) {
    // Only the method string differs from the GET route.
    handleHqExec(
        call,
        axiomService,
        sorenService,
        accessAuthorizer,
        false,
        "POST",
    )
}
