/*
 * Answers a tenant's live Meta capability check: resolves the tenant from the query, passes it
 * through the supplied authorizer, then responds with the service's report or a 403 error.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.metaCapabilityRoute(authorizeTenantAccess: (ApplicationCall, String) -> Boolean, serviceProvider: () -> EzraSocialPlatformService) {
    val tenantId = call.request.queryParameters["tenantId"]?.trim()?.takeIf { it.isNotEmpty() } ?: "tenant-colter-ltd"
    // A denial returns before serviceProvider runs, so no service is obtained for a rejected
    // tenant.
    if (!authorizeTenantAccess(call, tenantId)) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("TENANT_ISOLATION_DENIED", "Cross-tenant access denied for tenant $tenantId"))
        return
    }
    call.respond(serviceProvider().inspectLiveMetaCapability(tenantId))
}
