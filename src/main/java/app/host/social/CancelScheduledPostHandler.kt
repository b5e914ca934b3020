/*
 * Handles a request to cancel a tenant's scheduled post, with tenantId and postId taken from route
 * parameters. The three injected functions check tenant access, supply the service on each request
 * and give the actor id. Control runs through validation, then authorization, then the service
 * call, and each rejection sends an ErrorResponse and returns so no later step runs.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class CancelScheduledPostHandler(
    private val authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    private val serviceProvider: () -> EzraSocialPlatformService,
    private val resolveActorId: (ApplicationCall) -> String
) {
    suspend fun handle(routing: RoutingContext) {
        val tenantId = routing.call.parameters["tenantId"]?.trim()
        val postId = routing.call.parameters["postId"]?.trim()
        // Values are trimmed first, so whitespace-only ids such as "  " count as blank and get
        // 400.
        if (tenantId.isNullOrBlank() || postId.isNullOrBlank()) {
            routing.call.response.status(HttpStatusCode.BadRequest)
            routing.call.respond(ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId and postId are required"))
            return
        }
        // Authorization comes after validation, so a denied tenant with a missing postId gets 400,
        // not 403.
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
        // runCatching wraps the service lookup and resolveActorId as well as the cancel itself, so
        // a failure in any of them becomes the 400 below rather than escaping.
        val outcome = runCatching {
            serviceProvider().cancelScheduledPost(
                tenantId = tenantId,
                actorId = resolveActorId(routing.call),
                postId = postId
            )
        }
        // A successful result is sent with the default status, and a failure uses the exception
        // message or "Cancel rejected" when there is none.
        outcome.fold(
            onSuccess = { routing.call.respond(it) },
            onFailure = { error ->
                routing.call.response.status(HttpStatusCode.BadRequest)
                routing.call.respond(
                    ErrorResponse(
                        code = "SOCIAL_CANCEL_REJECTED",
                        message = error.message ?: "Cancel rejected"
                    )
                )
            }
        )
    }
}
