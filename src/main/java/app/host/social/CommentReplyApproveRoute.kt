/*
 * Handles a Ktor request that approves or rejects a reply to a comment within one tenant. The
 * handler checks the path ids, then tenant access, then reads the approval flag and passes
 * everything to the social platform service. Any error thrown from that service step is turned
 * into a 400 response carrying the error's message.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.approveCommentReplyRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String,
) {
    // Both ids are trimmed before the blank check, so an id made only of whitespace counts as
    // missing and gets a 400 before authorization runs.
    val tenantId = call.parameters["tenantId"]?.trim()
    val commentId = call.parameters["commentId"]?.trim()
    if (tenantId.isNullOrBlank() || commentId.isNullOrBlank()) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "tenantId and commentId are required"))
        return
    }
    // Authorization runs only after both ids are present, so a 403 is sent only for well-formed
    // requests.
    if (!authorizeTenantAccess(call, tenantId)) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse("TENANT_ISOLATION_DENIED", "Cross-tenant access denied for tenant $tenantId"),
        )
        return
    }
    // A missing "approved" parameter means approval; any value other than "true" (ignoring case) means rejection.
    val approved = call.request.queryParameters["approved"]?.toBoolean() ?: true
    // Getting the service and resolving the actor both happen inside runCatching, so a failure in
    // either also becomes a 400 with that error's message.
    runCatching {
        serviceProvider().approveCommentReply(
            tenantId = tenantId,
            actorId = resolveActorId(call),
            commentId = commentId,
            approved = approved,
        )
    }.onSuccess {
        // The service result is sent unchanged with the default status.
        call.respond(it)
    }.onFailure { error ->
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("SOCIAL_COMMENT_APPROVAL_REJECTED", error.message ?: "Approval failed"),
        )
    }
}
