package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.ingestCommentRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String
) {
    // Both path values are trimmed before the blank check, so whitespace-only IDs are rejected and
    // the trimmed forms are passed on.
    val tenantId = call.parameters["tenantId"]?.trim()
    val postId = call.parameters["postId"]?.trim()
    if (tenantId.isNullOrBlank() || postId.isNullOrBlank()) {
        call.respond(
            status = HttpStatusCode.BadRequest,
            message = ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId and postId are required")
        )
        return
    }
    // Tenant authorization runs before the body is read, so a denied caller gets 403 without any
    // parsing work or service call.
    if (!authorizeTenantAccess(call, tenantId)) {
        call.respond(
            status = HttpStatusCode.Forbidden,
            message = ErrorResponse(
                code = "TENANT_ISOLATION_DENIED",
                message = "Cross-tenant access denied for tenant $tenantId"
            )
        )
        return
    }
    // A body that fails to parse becomes null and gets the same 400 as a blank commentText, so
    // malformed JSON never escapes as an exception.
    val req = call.runCatching { receive<SocialIngestCommentRequest>() }.getOrNull()
    if (req == null || req.commentText.isBlank()) {
        call.respond(
            status = HttpStatusCode.BadRequest,
            message = ErrorResponse(code = "VALIDATION_ERROR", message = "commentText is required")
        )
        return
    }
    // The service is built lazily per request, only after validation passes.
    val state = serviceProvider().ingestCommentAndRecommendReply(
        tenantId = tenantId,
        actorId = resolveActorId(call),
        postId = postId,
        req = req
    )
    call.respond(status = HttpStatusCode.Created, message = state)
}
