/*
 * Approves or withholds one post for a tenant, sending exactly one response per request. The path
 * ids are checked first, then tenant access, and only then are the body read and the service
 * called, so rejected requests never reach the service. Each failure branch responds and returns
 * early. Any failure inside the service step becomes a 400 carrying the exception's message, and
 * success returns the state the service produced.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.approveOrWithholdPostRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String,
) {
    val tenantId = call.parameters["tenantId"]?.trim()
    val postId = call.parameters["postId"]?.trim()
    if (tenantId.isNullOrBlank() || postId.isNullOrBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId and postId are required"),
        )
        return
    }

    // The authorization callback runs only once both ids are known to be non-blank, so it never
    // receives a blank tenant.
    if (!authorizeTenantAccess(call, tenantId)) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse(code = "TENANT_ISOLATION_DENIED", message = "Cross-tenant access denied for tenant $tenantId"),
        )
        return
    }

    // A missing or unreadable body falls back to a default request.
    val req = runCatching { call.receive<SocialApproveOrWithholdPostRequest>() }
        .getOrElse { SocialApproveOrWithholdPostRequest() }

    // The service lookup, actor resolution and service call all sit inside runCatching, so an
    // exception from any of them ends in the 400 below rather than escaping the route.
    val state = runCatching {
        serviceProvider().approveOrWithholdPost(
            tenantId = tenantId,
            actorId = resolveActorId(call),
            postId = postId,
            request = req,
        )
    }.getOrElse { ex ->
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(code = "SOCIAL_APPROVAL_REJECTED", message = ex.message ?: "Approval rejected"),
        )
        return
    }

    call.respond(state)
}
