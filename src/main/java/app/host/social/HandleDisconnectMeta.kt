/*
 * Ktor route handler that disconnects a tenant's Meta account. A missing or blank tenantId gets
 * 400 and a failed tenant access check gets 403. Otherwise it passes the tenant and resolved actor
 * to the service and returns its result. It reads no request body.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleDisconnectMeta(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String
) {
    val tenantId = call.parameters["tenantId"]?.trim()
    if (tenantId.isNullOrBlank()) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId is required"))
        return
    }
    if (!authorizeTenantAccess(call, tenantId)) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse(
                code = "TENANT_ISOLATION_DENIED",
                message = "Cross-tenant access denied for tenant $tenantId"
            )
        )
        return
    }
    // The service and actor are resolved only after both checks pass.
    val result = serviceProvider().disconnectMetaAccount(tenantId, resolveActorId(call))
    call.respond(result)
}
