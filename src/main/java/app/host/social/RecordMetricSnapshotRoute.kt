/*
 * Records a metrics snapshot for one post of a tenant and responds with the snapshot the service
 * returns. The checks run in a fixed order, and each failure responds and returns at once. Both
 * path parameters must be non-blank (400), the caller must pass the tenant access callback (403),
 * and the body must deserialize (400). Only after that are the service and the actor id taken from
 * the injected functions.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.recordMetricSnapshotRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String,
) {
    val tenantId = call.parameters["tenantId"]?.trim()
    val postId = call.parameters["postId"]?.trim()
    // Both ids are checked together, so a missing tenantId or postId gets the same message.
    if (tenantId.isNullOrBlank() || postId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId and postId are required"))
        return
    }
    // Access is judged on tenantId alone; postId plays no part here.
    if (!authorizeTenantAccess(call, tenantId)) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(
            ErrorResponse(
                code = "TENANT_ISOLATION_DENIED",
                message = "Cross-tenant access denied for tenant $tenantId",
            ),
        )
        return
    }

    // A missing or unreadable body is treated the same as no payload.
    val request = runCatching { call.receive<SocialRecordMetricsSnapshotRequest>() }.getOrNull()
    if (request == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION_ERROR", message = "Metrics payload is required"))
        return
    }

    // resolveActorId runs only here, so a rejected request never resolves an actor.
    val snapshot = serviceProvider().recordMetricSnapshot(
        tenantId = tenantId,
        actorId = resolveActorId(call),
        postId = postId,
        request = request,
    )
    call.respond(snapshot)
}
