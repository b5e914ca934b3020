/*
 * Returns a tenant's social platform state after two checks: a non-blank, trimmed tenantId path
 * parameter (otherwise 400) and the injected access check (otherwise 403).
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun socialPlatformStateRoute(
    context: RoutingContext,
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
) {
    val tenantId = context.call.parameters["tenantId"]?.trim()
    if (tenantId.isNullOrBlank()) {
        context.call.response.status(HttpStatusCode.BadRequest)
        context.call.respond(ErrorResponse("VALIDATION_ERROR", "tenantId is required"))
        return
    }
    if (!authorizeTenantAccess(context.call, tenantId)) {
        context.call.response.status(HttpStatusCode.Forbidden)
        context.call.respond(
            ErrorResponse(
                code = "TENANT_ISOLATION_DENIED",
                message = "Cross-tenant access denied for tenant $tenantId",
            ),
        )
        return
    }

    // No status is set here, so Ktor's default applies, and the service is only called once both
    // checks pass.
    context.call.respond(serviceProvider().loadSocialPlatformState(tenantId))
}
