/*
 * Answers a tenant's live LinkedIn capability check: resolves the tenant from the query, passes it
 * through the supplied authorizer, then responds with the service's report or a 403 error.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.linkedInCapabilityRoute(authorizeTenantAccess: (ApplicationCall, String) -> Boolean, serviceProvider: () -> EzraSocialPlatformService) {
    // A blank or absent tenantId, such as "  ", falls back to a fixed default tenant.
    val tenantId = call.request.queryParameters["tenantId"]?.trim()?.takeIf { it.isNotEmpty() } ?: "tenant-colter-ltd"
    if (!authorizeTenantAccess(call, tenantId)) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("TENANT_ISOLATION_DENIED", "Cross-tenant access denied for tenant $tenantId"))
        return
    }
    call.respond(serviceProvider().inspectLiveLinkedInCapability(tenantId))
}
