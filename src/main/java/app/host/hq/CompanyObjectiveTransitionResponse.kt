/*
 * Decodes a CompanyObjectiveTransitionRequest and asks the service to move the objective named by
 * the route's "id" parameter to the requested status, returning the resulting objective.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.contracts.http.CompanyObjectiveTransitionRequest
import app.shared.domain.CompanyObjective

import io.ktor.server.routing.RoutingContext

suspend inline fun RoutingContext.companyObjectiveTransition(
    crossinline serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
): CompanyObjective {
    val request = call.companyRequest<CompanyObjectiveTransitionRequest>()
    // Arguments are positional, so their order must match transitionObjective's parameters; a
    // missing "id" makes requireNotNull throw before the service is called.
    return serviceProvider().transitionObjective(
        context,
        request.dataMode,
        requireNotNull(call.parameters["id"]),
        request.status,
        request.evidenceRefs,
    )
}
