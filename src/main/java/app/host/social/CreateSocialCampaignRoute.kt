/*
 * Creates a social campaign for a tenant and answers 201 with whatever the service returns. Checks
 * run in a fixed order: the tenantId path parameter, then the injected access check, then the
 * request body. Each failed check sets its status, sends an ErrorResponse and returns, so the body
 * is never read for a denied tenant.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun createSocialCampaignRoute(
    context: RoutingContext,
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String,
) {
    // The id is trimmed, so an id made only of spaces counts as missing, and the trimmed value is
    // what gets authorized and passed on.
    val tenantId = context.call.parameters["tenantId"]?.trim()
    if (tenantId.isNullOrBlank()) {
        context.call.response.status(HttpStatusCode.BadRequest)
        context.call.respond(ErrorResponse("VALIDATION_ERROR", "tenantId is required"))
        return
    }
    if (!authorizeTenantAccess(context.call, tenantId)) {
        context.call.response.status(HttpStatusCode.Forbidden)
        context.call.respond(
            ErrorResponse(
                code = "TENANT_ISOLATION_DENIED",
                message = "Cross-tenant access denied for tenant $tenantId",
            ),
        )
        return
    }

    // Any failure to read or convert the body becomes null here, so a malformed body gets the same
    // 400 as a blank name and does not throw.
    val req = runCatching { context.call.receive<SocialCreateCampaignRequest>() }.getOrNull()
    if (req == null || req.name.isBlank()) {
        context.call.response.status(HttpStatusCode.BadRequest)
        context.call.respond(ErrorResponse("VALIDATION_ERROR", "Campaign name is required"))
        return
    }

    // The actor resolver and the service are called only after every check has passed.
    context.call.response.status(HttpStatusCode.Created)
    context.call.respond(
        serviceProvider().createSocialCampaign(
            tenantId = tenantId,
            actorId = resolveActorId(context.call),
            request = req,
        ),
    )
}
