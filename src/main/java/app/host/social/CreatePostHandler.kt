/*
 * Creates a social post for a tenant: it validates the tenantId path parameter, checks access with
 * the supplied authorizer, reads and validates the body, then responds 201 with the result of
 * createSocialPost.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleCreatePost(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String,
) {
    // An absent or whitespace-only tenantId becomes empty, so both cases get the 400 below.
    val tenantId = call.parameters["tenantId"]?.trim().orEmpty()
    if (tenantId.isBlank()) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "tenantId is required"))
        return
    }
    if (!authorizeTenantAccess(call, tenantId)) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse("TENANT_ISOLATION_DENIED", "Cross-tenant access denied for tenant $tenantId"),
        )
        return
    }
    // A body that fails to deserialize becomes null instead of throwing, so it gets the same 400
    // as a blank title or body.
    val req = runCatching { call.receive<SocialCreateOrUpdatePostRequest>() }.getOrNull()
    if (req == null || req.title.isBlank() || req.body.isBlank()) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "Post title and body are required"))
        return
    }
    // The service and the actor id are resolved only after every check has passed.
    call.respond(
        HttpStatusCode.Created,
        serviceProvider().createSocialPost(tenantId, resolveActorId(call), req),
    )
}
