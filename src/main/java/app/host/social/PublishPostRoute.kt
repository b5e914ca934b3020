/*
 * Builds a Ktor POST handler that publishes one post for a tenant. The handler checks the tenantId
 * and postId path parameters and answers 400 if either is missing or blank. It then asks the
 * injected authorizer about the tenant and answers 403 if access is denied. Only after both checks
 * does it fetch the service and call publishPost.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.*
import io.ktor.server.routing.RoutingContext

fun publishPostRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String,
): suspend RoutingContext.() -> Unit = post@{
    val tenantId = call.parameters["tenantId"]?.trim()
    val postId = call.parameters["postId"]?.trim()
    if (tenantId.isNullOrBlank() || postId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId and postId are required"))
        return@post
    }
    if (!authorizeTenantAccess(call, tenantId)) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse(code = "TENANT_ISOLATION_DENIED", message = "Cross-tenant access denied for tenant $tenantId"))
        return@post
    }
    // toBoolean is true only for "true" in any letter case. Values such as "yes" or "1", or a
    // missing parameter, all give false.
    val founderLivePublishAuthorised = call.request.queryParameters["founderAuthorised"]?.toBoolean() ?: false
    // Unknown provider names are ignored rather than rejected.
    val provider = call.request.queryParameters["provider"]
        ?.uppercase()
        ?.let { runCatching { SocialProviderType.valueOf(it) }.getOrNull() }
    // runCatching also wraps serviceProvider() and resolveActorId, so their exceptions become
    // SOCIAL_PUBLISH_REJECTED responses too.
    runCatching {
        serviceProvider().publishPost(
            tenantId = tenantId,
            actorId = resolveActorId(call),
            postId = postId,
            founderLivePublishAuthorised = founderLivePublishAuthorised,
            provider = provider,
        )
    }
        .onSuccess { call.respond(it) }
        .onFailure { error ->
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse(code = "SOCIAL_PUBLISH_REJECTED", message = error.message ?: "Publish rejected"))
        }
}
