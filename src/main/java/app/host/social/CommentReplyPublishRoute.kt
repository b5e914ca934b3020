/*
 * Handles a Ktor request that publishes an approved comment reply within one tenant. It follows
 * the same order as the approve route: validate the ids, authorize the tenant, then call the
 * service, but it reads no query flag. Blank ids give 400, a denied tenant gives 403, and any
 * error from the service step gives a 400 with its message.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.publishCommentReplyRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String,
) {
    // Trimming comes first, so ids made only of whitespace are treated as missing.
    val tenantId = call.parameters["tenantId"]?.trim()
    val commentId = call.parameters["commentId"]?.trim()
    if (tenantId.isNullOrBlank() || commentId.isNullOrBlank()) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "tenantId and commentId are required"))
        return
    }
    if (!authorizeTenantAccess(call, tenantId)) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse("TENANT_ISOLATION_DENIED", "Cross-tenant access denied for tenant $tenantId"),
        )
        return
    }

    // Actor resolution is inside runCatching, so a failure there also ends as a 400 and is not
    // thrown further.
    runCatching {
        serviceProvider().publishApprovedCommentReply(
            tenantId = tenantId,
            actorId = resolveActorId(call),
            commentId = commentId,
        )
    }.onSuccess {
        call.respond(it)
    }.onFailure { error ->
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("SOCIAL_COMMENT_PUBLISH_REJECTED", error.message ?: "Comment reply publish failed"),
        )
    }
}
