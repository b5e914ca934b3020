/*
 * Schedules one post across several channels: path parameters are checked first, then tenant
 * access, then the request body, and only then is the service called. Each failed check responds
 * with an error and returns, so each call writes one response.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * The caller supplies the access check, the service and the actor lookup, and serviceProvider is
 * invoked only after every check has passed.
 */
internal suspend fun RoutingContext.ezraSocialScheduleMultiChannelPost(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String
) {
    val tenantId = call.parameters["tenantId"]?.trim()
    val postId = call.parameters["postId"]?.trim()
    if (tenantId.isNullOrBlank() || postId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId and postId are required"))
        return
    }
    if (!authorizeTenantAccess(call, tenantId)) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(
            ErrorResponse(
                code = "TENANT_ISOLATION_DENIED",
                message = "Cross-tenant access denied for tenant $tenantId"
            )
        )
        return
    }
    // A body that fails to deserialize becomes null, so it gets the same 400 as an empty
    // channelSchedules list.
    val req = runCatching { call.receive<SocialMultiChannelScheduleRequest>() }.getOrNull()
    if (req == null || req.channelSchedules.isEmpty()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION_ERROR", message = "channelSchedules is required"))
        return
    }
    val state = runCatching {
        // resolveActorId runs inside runCatching, so an exception it throws is also reported as
        // SOCIAL_SCHEDULE_REJECTED.
        serviceProvider().scheduleMultiChannelPost(tenantId = tenantId, actorId = resolveActorId(call), postId = postId, request = req)
    }.getOrElse { ex ->
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "SOCIAL_SCHEDULE_REJECTED", message = ex.message ?: "Multichannel schedule rejected"))
        return
    }
    call.respond(state)
}
