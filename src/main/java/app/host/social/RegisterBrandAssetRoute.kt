/*
 * Registers a brand asset for a tenant over HTTP, checking in order the path tenant ID, tenant
 * access and the request body, and answering 400 or 403 on failure and 201 with the service's
 * result on success.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.registerBrandAssetRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String,
) {
    // An absent parameter becomes an empty string, so missing and whitespace-only IDs both fail
    // the blank check.
    val tenantId = call.parameters["tenantId"]?.trim().orEmpty()
    if (tenantId.isBlank()) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "tenantId is required"))
        return
    }
    // Access is checked before the body is read, so denied callers get 403 even with invalid
    // bodies.
    if (!authorizeTenantAccess(call, tenantId)) {
        call.respond(HttpStatusCode.Forbidden, ErrorResponse("TENANT_ISOLATION_DENIED", "Cross-tenant access denied for tenant $tenantId"))
        return
    }
    // Any body-parsing failure becomes null, giving the same 400 as a blank title.
    val request = runCatching { call.receive<SocialRegisterAssetRequest>() }.getOrNull()
    if (request == null || request.title.isBlank()) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "Asset title is required"))
        return
    }

    call.respond(
        HttpStatusCode.Created,
        serviceProvider().registerBrandAsset(tenantId, resolveActorId(call), request),
    )
}
