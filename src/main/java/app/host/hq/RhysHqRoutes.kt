/*
 * Registers the HQ revenue routes under one prefix and defines two shared helpers: one confirms HQ
 * access and rejects any caller-supplied tenant or actor that differs from the verified context,
 * the other turns a handler result or a validation exception into an HTTP response. Each route
 * passes the authorizer and a service-provider function to its own handler, so the service is
 * fetched when a request runs, not when the route is registered.
 */
package app.host.hq

import app.host.commercial.RhysRevenueExecutiveService
import app.host.commercial.RhysRevenueValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route

internal fun Routing.hqRhysRoutes(
    serviceProvider: () -> RhysRevenueExecutiveService,
    accessAuthorizer: HqAccessAuthorizer,
) {
    // Every path below is relative to this prefix, e.g. GET /api/hq/rhys/workspace.
    route("/api/hq/rhys") {
        get("/workspace") { handleRhysWorkspace(accessAuthorizer, serviceProvider) }
        get("/catalogue") { with(RhysOfferCatalogueRouteHandler(serviceProvider, accessAuthorizer)) { handle() } }
        get("/observability") { respondRhysObservability(accessAuthorizer, serviceProvider) }
        post("/accounts") { handleRhysCreateAccount(accessAuthorizer, serviceProvider) }
        post("/stakeholders") { respondCreateStakeholder(accessAuthorizer, serviceProvider) }
        post("/leads") { handleRhysLeadPost(accessAuthorizer, serviceProvider) }
        post("/opportunities") { postRhysOpportunity(accessAuthorizer, serviceProvider) }
        post("/opportunities/{opportunityId}/stage") { StageTransitionRoute(accessAuthorizer, serviceProvider).handle(this) }
        post("/proposals") { handleRhysDraftProposal(this, accessAuthorizer, serviceProvider) }
        put("/proposals/{proposalId}/status") { respondProposalStatus(accessAuthorizer, serviceProvider) }
        put("/actions/{actionId}/status") { with(RhysUpdateActionStatusRoute(accessAuthorizer, serviceProvider)) { handle() } }
        post("/tools/invoke") { handleRhysToolInvocation(accessAuthorizer, serviceProvider) }
        post("/consult") { with(RhysConsultRouteHandler(accessAuthorizer, serviceProvider)) { handle() } }
    }
}

/**
 * Rejects requests whose headers or query params name a tenant or actor other than
 * the one verified by `HqAccessAuthorizer`.
 */
internal suspend fun ApplicationCall.requireVerifiedRhysHqContext(
    accessAuthorizer: HqAccessAuthorizer,
): HqAccessContext? {
    // A null from requireHqAccess ends the check here, and this function sends no response of its
    // own in that case.
    val context = requireHqAccess(accessAuthorizer) ?: return null
    // Absent or blank values are ignored and others are trimmed before comparison, so a header of
    // " t1 " passes for tenant "t1" while "t2" gets a 403.
    val spoofedTenant = listOf(
        request.headers["X-Colter-Tenant"],
        request.headers["X-Colter-Tenant-Id"],
        request.headers["X-Tenant-Id"],
        request.queryParameters["tenantId"],
    ).firstOrNull { !it.isNullOrBlank() && it.trim() != context.tenantId }
    // The tenant is checked before the actor, so a request that spoofs both gets the tenant error.
    if (spoofedTenant != null) {
        respond(HttpStatusCode.Forbidden, ErrorResponse("SPOOFED_TENANT_DENIED",
                "Caller-supplied tenant authority is never trusted on RHYS routes"))
        // The 403 has already been sent, so callers must stop on null rather than respond again.
        return null
    }
    val spoofedActor = listOf(
        request.headers["X-Colter-Actor"],
        request.headers["X-Colter-Actor-Id"],
        request.headers["X-Actor-Id"],
        request.queryParameters["actorId"],
    ).firstOrNull { !it.isNullOrBlank() && it.trim() != context.human.userId }
    if (spoofedActor != null) {
        respond(HttpStatusCode.Forbidden, ErrorResponse("SPOOFED_ACTOR_DENIED",
                "Caller-supplied actor identity is never trusted on RHYS routes"))
        return null
    }
    return context
}

/**
 * Because this is inline, the block can call suspend functions, and the reified type lets respond
 * serialize the result; exceptions other than the two caught below propagate unchanged.
 */
private suspend inline fun <reified T : Any> ApplicationCall.respondRhysAction(
    successStatus: HttpStatusCode = HttpStatusCode.OK,
    block: () -> T,
) {
    try {
        respond(successStatus, block())
    } catch (ex: RhysRevenueValidationException) {
        // The status comes from the exception's numeric code, so 409 becomes Conflict.
        respond(
            HttpStatusCode.fromValue(ex.httpStatus),
            ErrorResponse(code = ex.code, message = ex.message),
        )
    } catch (ex: IllegalArgumentException) {
        // Any IllegalArgumentException, such as a failed require, maps to 400, with a fixed
        // message when the exception has none.
        respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(code = "RHYS_VALIDATION_ERROR", message = ex.message ?: "Invalid RHYS request"),
        )
    }
}
