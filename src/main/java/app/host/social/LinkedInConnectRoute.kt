/*
 * Handles a Ktor request to connect a LinkedIn account for one tenant. It checks the tenantId path
 * parameter, then asks the injected authorizer about it, and only then builds the service and
 * returns the service's result as the response.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.connectLinkedIn(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String,
) {
    // The id is trimmed before the blank check, so an id of only spaces gets a 400, and later
    // steps see the trimmed value.
    val tenantId = call.parameters["tenantId"]?.trim()
    if (tenantId.isNullOrBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "tenantId is required",
            ),
        )
        return
    }
    if (!authorizeTenantAccess(call, tenantId)) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse(
                code = "TENANT_ISOLATION_DENIED",
                message = "Cross-tenant access denied for tenant $tenantId",
            ),
        )
        return
    }
    // A missing or unreadable body falls back to an empty request.
    val req = runCatching { call.receive<LinkedInConnectRequest>() }
        .getOrElse { LinkedInConnectRequest() }
    // The service provider and the actor resolver run only after both checks pass.
    call.respond(
        serviceProvider().connectLinkedInAccount(
            tenantId = tenantId,
            actorId = resolveActorId(call),
            request = req,
        ),
    )
}
