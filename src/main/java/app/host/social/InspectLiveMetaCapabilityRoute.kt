/*
 * Serves a tenant-scoped read: it validates the tenantId path parameter, checks tenant access and
 * answers 403 on denial, and only then asks the service for that tenant's
 * inspectLiveMetaCapability result.
 */
package app.host.social

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.inspectLiveMetaCapabilityRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
) {
    // Missing and whitespace-only ids both end up empty, so the single blank check answers 400 for
    // either case.
    val tenantId = call.parameters["tenantId"]?.trim().orEmpty()
    if (tenantId.isBlank()) {
        return call.respond(HttpStatusCode.BadRequest, app.shared.contracts.http.ErrorResponse("VALIDATION_ERROR", "tenantId is required"))
    }
    if (!authorizeTenantAccess(call, tenantId)) {
        return call.respond(
            HttpStatusCode.Forbidden,
            app.shared.contracts.http.ErrorResponse("TENANT_ISOLATION_DENIED", "Cross-tenant access denied for tenant $tenantId"),
        )
    }
    call.respond(serviceProvider().inspectLiveMetaCapability(tenantId))
}
