/*
 * Builds a Ktor POST handler that runs one scheduler tick for a tenant's due work. It uses the
 * same tenantId validation (400) and tenant-access check (403) as the publish route. Only then
 * does it call the service and send back its result.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.*
import io.ktor.server.routing.RoutingContext

fun runSchedulerTickRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String,
): suspend RoutingContext.() -> Unit = post@{
    val tenantId = call.parameters["tenantId"]?.trim()
    if (tenantId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId is required"))
        return@post
    }
    if (!authorizeTenantAccess(call, tenantId)) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse(code = "TENANT_ISOLATION_DENIED", message = "Cross-tenant access denied for tenant $tenantId"))
        return@post
    }
    // Parsed the same way as in the publish route: "TRUE" counts as true, while "1" or an absent
    // parameter gives false.
    val founderLivePublishAuthorised = call.request.queryParameters["founderAuthorised"]?.toBoolean() ?: false
    // No exception handling here, so a failure in the service call leaves this handler uncaught.
    call.respond(
        serviceProvider().runDueSchedulerTick(
            tenantId = tenantId,
            actorId = resolveActorId(call),
            founderLivePublishAuthorised = founderLivePublishAuthorised,
        )
    )
}
