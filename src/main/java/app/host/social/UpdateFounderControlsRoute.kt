/*
 * Applies a founder controls update for one tenant. The tenantId path parameter is validated and
 * access-checked before the body is read, so a denied caller gets 403 without any payload parsing.
 * The service then receives the tenant, the actor resolved from the call and the decoded request,
 * and its result becomes the response.
 */
package app.host.social

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.updateFounderControlsRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String,
) {
    val tenantId = call.parameters["tenantId"]?.trim()
    if (tenantId.isNullOrBlank()) {
        return call.respond(HttpStatusCode.BadRequest, app.shared.contracts.http.ErrorResponse("VALIDATION_ERROR", "tenantId is required"))
    }
    if (!authorizeTenantAccess(call, tenantId)) {
        return call.respond(
            HttpStatusCode.Forbidden,
            app.shared.contracts.http.ErrorResponse("TENANT_ISOLATION_DENIED", "Cross-tenant access denied for tenant $tenantId"),
        )
    }
    // Any failure while decoding the body becomes null and is answered with 400 instead of
    // propagating as an exception.
    val req = runCatching { call.receive<SocialUpdateFounderControlsRequest>() }.getOrNull()
        ?: return call.respond(HttpStatusCode.BadRequest, app.shared.contracts.http.ErrorResponse("VALIDATION_ERROR", "Invalid founder controls payload"))
    call.respond(
        serviceProvider().updateFounderControls(
            tenantId,
            resolveActorId(call),
            req,
        ),
    )
}
