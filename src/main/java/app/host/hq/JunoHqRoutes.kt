/*
 * Mounts the JUNO HQ endpoints under /api/hq/juno and hands the access authorizer and the
 * unevaluated service provider to each endpoint's handler. A shared helper sends a block's result
 * with a chosen success status and turns validation exceptions into ErrorResponse bodies. The
 * context check first resolves HQ access, then rejects requests whose tenant or actor headers or
 * query parameters name anyone other than the verified context.
 */
package app.host.hq

import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.JunoValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route

/**
 * Because block runs inside the try, its JunoValidationException maps to that exception's own
 * httpStatus, and any other IllegalArgumentException maps to 400 with a fallback message when it
 * has none; every other exception propagates unchanged.
 */
private suspend inline fun <reified T : Any> ApplicationCall.respondJunoAction(
    successStatus: HttpStatusCode = HttpStatusCode.OK,
    block: () -> T
) {
    try {
        respond(successStatus, block())
    } catch (ex: JunoValidationException) {
        respond(HttpStatusCode.fromValue(ex.httpStatus), ErrorResponse("JUNO_VALIDATION_ERROR", ex.message))
    } catch (ex: IllegalArgumentException) {
        respond(HttpStatusCode.BadRequest, ErrorResponse("JUNO_VALIDATION_ERROR", ex.message ?: "Invalid JUNO request"))
    }
}

fun Routing.hqJunoRoutes(
    serviceProvider: () -> JunoRelationshipExecutiveService,
    accessAuthorizer: HqAccessAuthorizer
) {
    route("/api/hq/juno") {
        get("/workspace") { respondJunoWorkspace(accessAuthorizer, serviceProvider) }
        get("/relationships") { JunoRelationshipListHandler(accessAuthorizer, serviceProvider)(this) }
        get("/relationships/{relationshipId}") { JunoRelationshipDetailHandler(accessAuthorizer, serviceProvider)(this) }
        post("/relationships") { handleJunoUpsertRelationship(accessAuthorizer, serviceProvider) }
        put("/relationships/{relationshipId}/governance") { handleJunoRelationshipGovernanceUpdate(accessAuthorizer, serviceProvider) }
        post("/interactions") { recordJunoInteraction(accessAuthorizer, serviceProvider) }
        post("/handoffs") { JunoHandoffCreateRoute(accessAuthorizer, serviceProvider)(this) }
        post("/tools/invoke") { handleJunoToolInvocation(accessAuthorizer, serviceProvider) }
        post("/consult") { JunoConsultRoute(accessAuthorizer, serviceProvider).handle(this) }
        get("/observability") { respondJunoObservability(accessAuthorizer, serviceProvider) }
    }
}

// Tenant and actor always come from the verified HQ context; any caller-supplied
// value that disagrees with it is rejected.
internal suspend fun requireVerifiedJunoHqContext(call: ApplicationCall, accessAuthorizer: HqAccessAuthorizer): HqAccessContext? = with(call) {
    // A null here ends the request before any header check runs.
    val context = requireHqAccess(accessAuthorizer) ?: return null
    // Absent, blank or matching values pass, and comparison uses the trimmed value, so a header of
    // " t1 " with a verified tenant t1 is accepted. Only a differing value triggers denial.
    val spoofedTenant = listOf(
        request.headers["X-Colter-Tenant"],
        request.headers["X-Colter-Tenant-Id"],
        request.headers["X-Tenant-Id"],
        request.queryParameters["tenantId"]
    ).firstOrNull { !it.isNullOrBlank() && it.trim() != context.tenantId }
    if (spoofedTenant != null) {
        respond(
            HttpStatusCode.Forbidden,
            ErrorResponse("SPOOFED_TENANT_DENIED", "Caller-supplied tenant authority is never trusted on JUNO routes")
        )
        // Null after the 403 has already been sent tells the caller not to respond again.
        return null
    }
    // The same rule applies to actors, checked against context.human.userId, and only once the
    // tenant check has passed.
    val spoofedActor = listOf(
        request.headers["X-Colter-Actor"],
        request.headers["X-Colter-Actor-Id"],
        request.headers["X-Actor-Id"],
        request.queryParameters["actorId"]
    ).firstOrNull { !it.isNullOrBlank() && it.trim() != context.human.userId }
    if (spoofedActor != null) {
        respond(
            HttpStatusCode.Forbidden,
            ErrorResponse("SPOOFED_ACTOR_DENIED", "Caller-supplied actor identity is never trusted on JUNO routes")
        )
        return null
    }
    return context
}
