/*
 * Handles a Ktor request to disconnect a tenant's LinkedIn account. It uses the same order of
 * checks as the connect route: a blank tenant id gets 400, a failed tenant check gets 403, and
 * otherwise the service's result is the response.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.disconnectLinkedIn(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String,
) {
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
    // The authorizer is called only with a non-blank, trimmed id.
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
    // No request body is read here; only the tenant and the resolved actor go to the service.
    call.respond(
        serviceProvider().disconnectLinkedInAccount(
            tenantId = tenantId,
            actorId = resolveActorId(call),
        ),
    )
}
