/*
 * Handles a request to send a tenant's post to quality review. It checks the parameters, then
 * tenant access, then calls the service, and each failed check ends the request early.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.submitPostForReviewRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String,
) {
    val tenantId = call.parameters["tenantId"]?.trim()
    val postId = call.parameters["postId"]?.trim()
    // A tenantId or postId that is empty after trimming is rejected here, before the tenant check.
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

    // An exception from the service lookup, actor resolution or the review call is reported as
    // 400.
    runCatching {
        serviceProvider().submitPostForQualityReview(
            tenantId = tenantId,
            actorId = resolveActorId(call),
            postId = postId,
        )
    }.onSuccess {
        // No status is passed, so Ktor's default success status applies instead of the 201 used
        // when duplicating.
        call.respond(it)
    }.onFailure {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("SOCIAL_OPERATION_REJECTED", it.message ?: "Quality review failed"))
    }
}
