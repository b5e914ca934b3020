/*
 * Schedules a social post over HTTP by checking the path ids, then tenant access, then the body,
 * and only then calling the service; each failed check ends the request early with 400 or 403 and
 * an ErrorResponse.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond

/**
 * Schedules a social post for a tenant after checking the path parameters,
 * tenant access and the request body.
 */
suspend fun handleSocialSchedulePost(
    context: RoutingContext,
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String
) {
    // Missing or whitespace-only ids answer 400 and return, so later steps never see a blank id.
    val tenantId = context.call.parameters["tenantId"]?.trim()?.takeIf { it.isNotBlank() } ?: run {
        context.call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "tenantId and postId are required"))
        return
    }
    val postId = context.call.parameters["postId"]?.trim()?.takeIf { it.isNotBlank() } ?: run {
        context.call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "tenantId and postId are required"))
        return
    }
    // Access is checked before the body is read, so a denied tenant gets 403 even with a malformed
    // body.
    if (!authorizeTenantAccess(context.call, tenantId)) {
        context.call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse("TENANT_ISOLATION_DENIED", "Cross-tenant access denied for tenant $tenantId")
        )
        return
    }

    // An unparsable body becomes null and gets the same 400 as one lacking both fields; a
    // non-blank scheduledAt or a non-empty channelSchedules is enough.
    val request = runCatching { context.call.receive<SocialSchedulePostRequest>() }.getOrNull()
    if (request == null || (request.scheduledAt.isBlank() && request.channelSchedules.isEmpty())) {
        context.call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "scheduledAt or channelSchedules is required"))
        return
    }

    // Exceptions from the provider, resolveActorId or schedulePost all become 400 with the
    // exception message.
    runCatching { serviceProvider().schedulePost(tenantId, resolveActorId(context.call), postId, request) }
        .onSuccess { context.call.respond(it) }
        .onFailure { error ->
            context.call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse("SOCIAL_SCHEDULE_REJECTED", error.message ?: "Schedule rejected")
            )
        }
}
