/*
 * Creates a content plan for a tenant by checking the tenantId path parameter, then tenant access,
 * then the request body, and finally passing the work to the service and answering 201 with its
 * result. Each failed check sets a status, sends an ErrorResponse and returns, so later steps run
 * only on valid, authorized input.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.createContentPlanRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String,
) {
    // Trimming means an id made only of spaces counts as missing, and the service gets the trimmed
    // id.
    val tenantId = call.parameters["tenantId"]?.trim()
    if (tenantId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            app.shared.contracts.http.ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "tenantId is required",
            ),
        )
        return
    }
    // Access is checked before the body is read, so a denied caller gets 403 even if its body is
    // malformed.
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
    // Any failure to read the body becomes null, so a bad body and a blank title give the same
    // 400.
    val req = runCatching { call.receive<SocialCreateContentPlanRequest>() }.getOrNull()
    if (req == null || req.title.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            app.shared.contracts.http.ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "Plan title is required",
            ),
        )
        return
    }
    val response = serviceProvider().createContentPlan(tenantId, resolveActorId(call), req)
    call.response.status(HttpStatusCode.Created)
    call.respond(response)
}
