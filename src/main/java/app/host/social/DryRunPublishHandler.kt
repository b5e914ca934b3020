/*
 * Handles a request to run a publish dry run of a tenant's post against one social provider. It
 * follows the same steps as cancellation: validate the route ids, check tenant access, then call
 * the service. It also picks the provider from the "provider" query parameter. Each rejection
 * writes an ErrorResponse and returns at once, so later steps never see invalid or unauthorized
 * input.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class DryRunPublishHandler(
    private val authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    private val serviceProvider: () -> EzraSocialPlatformService,
    private val resolveActorId: (ApplicationCall) -> String
) {
    suspend fun handle(routing: RoutingContext) {
        val tenantId = routing.call.parameters["tenantId"]?.trim()
        val postId = routing.call.parameters["postId"]?.trim()
        if (tenantId.isNullOrBlank() || postId.isNullOrBlank()) {
            routing.call.response.status(HttpStatusCode.BadRequest)
            routing.call.respond(ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId and postId are required"))
            return
        }
        // Only checked after both ids pass validation, so a missing postId answers 400 even for a
        // tenant that would be denied.
        if (!authorizeTenantAccess(routing.call, tenantId)) {
            routing.call.response.status(HttpStatusCode.Forbidden)
            routing.call.respond(
                ErrorResponse(
                    code = "TENANT_ISOLATION_DENIED",
                    message = "Cross-tenant access denied for tenant $tenantId"
                )
            )
            return
        }
        // Unknown or missing provider falls back to LinkedIn
        val providerParam = routing.call.request.queryParameters["provider"]?.uppercase()
        val provider = providerParam?.let {
            // valueOf throws for a name that is not an enum constant, and getOrNull turns that
            // into null so the elvis default applies, so "?provider=foo" runs against LINKEDIN
            // rather than failing the request.
            runCatching { SocialProviderType.valueOf(it) }.getOrNull()
        } ?: SocialProviderType.LINKEDIN
        val outcome = runCatching {
            serviceProvider().executePublishDryRun(
                tenantId = tenantId,
                actorId = resolveActorId(routing.call),
                postId = postId,
                provider = provider
            )
        }
        // Any failure from the service lookup, resolveActorId or the dry run itself is answered
        // with 400 and SOCIAL_DRY_RUN_REJECTED, using "Dry-run failed" when the exception has no
        // message.
        outcome.fold(
            onSuccess = { routing.call.respond(it) },
            onFailure = { error ->
                routing.call.response.status(HttpStatusCode.BadRequest)
                routing.call.respond(
                    ErrorResponse(
                        code = "SOCIAL_DRY_RUN_REJECTED",
                        message = error.message ?: "Dry-run failed"
                    )
                )
            }
        )
    }
}
