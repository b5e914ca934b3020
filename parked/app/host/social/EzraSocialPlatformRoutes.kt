package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Handles a post update in a fixed order: path checks, then tenant authorization, then body
 * validation, then the service call. Each failed step responds and returns, so exactly one
 * response is sent.
 */
internal suspend fun RoutingContext.updatePostRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String
) {
    val tenantId = call.parameters["tenantId"]?.trim()
    val postId = call.parameters["postId"]?.trim()
    if (tenantId.isNullOrBlank() || postId.isNullOrBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "tenantId and postId are required"
            )
        )
        return
    }
    // Authorization runs before the body is read, so a caller denied for this tenant gets 403 even
    // when the body is malformed.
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
    // A body that fails to deserialize becomes null and takes the same 400 path as a blank title
    // or body.
    val req = runCatching { call.receive<SocialCreateOrUpdatePostRequest>() }.getOrNull()
    if (req == null || req.title.isBlank() || req.body.isBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "Post title and body are required"
            )
        )
        return
    }
    // Any exception from the service or from resolveActorId is reported as 400 with its message,
    // not as 500.
    runCatching {
        serviceProvider().updateSocialPost(tenantId, resolveActorId(call), postId, req)
    }.onSuccess {
        call.respond(it)
    }.onFailure { error ->
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                code = "SOCIAL_OPERATION_REJECTED",
                message = error.message ?: "Failed to update post"
            )
        )
    }
}
