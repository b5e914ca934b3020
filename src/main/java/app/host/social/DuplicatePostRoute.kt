/*
 * Handles a request to duplicate a social post within a tenant. It checks the path parameters
 * first, then tenant access, and only then calls the service, so each rejection responds and
 * returns before any service work starts.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.duplicatePostRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String,
) {
    val tenantId = call.parameters["tenantId"]?.trim()
    val postId = call.parameters["postId"]?.trim()
    // Values are trimmed before this check, so a parameter made only of spaces counts as missing.
    if (tenantId.isNullOrBlank() || postId.isNullOrBlank()) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "tenantId and postId are required"))
        return
    }

    if (!authorizeTenantAccess(call, tenantId)) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse("TENANT_ISOLATION_DENIED", "Cross-tenant access denied for tenant $tenantId"),
        )
        return
    }

    // Any exception thrown while getting the service, resolving the actor or duplicating becomes a
    // 400; a null message falls back to fixed text.
    runCatching {
        serviceProvider().duplicateSocialPost(
            tenantId = tenantId,
            actorId = resolveActorId(call),
            postId = postId,
        )
    }.onSuccess {
        // The service result is sent as the body with 201 Created.
        call.respond(HttpStatusCode.Created, it)
    }.onFailure {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("SOCIAL_OPERATION_REJECTED", it.message ?: "Failed to duplicate post"))
    }
}
