package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Each failure sends exactly one response and returns.
 */
suspend fun RoutingContext.approveOrWithholdSocialPost(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String
) {
    val tenantId = call.parameters["tenantId"]?.trim()
    val postId = call.parameters["postId"]?.trim()
    // The provider is matched case-insensitively against the enum names, and an unknown value maps
    // to null instead of throwing.
    val provider = call.parameters["provider"]?.uppercase()?.let {
        runCatching { SocialProviderType.valueOf(it) }.getOrNull()
    }
    if (tenantId.isNullOrBlank() || postId.isNullOrBlank() || provider == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION_ERROR", "tenantId, postId, and valid provider are required")
        )
        return
    }
    // Tenant access is checked only after the parameters are validated and before the body is
    // read, so a denied caller never has its body parsed.
    if (!authorizeTenantAccess(call, tenantId)) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse("TENANT_ISOLATION_DENIED", "Cross-tenant access denied for tenant $tenantId")
        )
        return
    }
    // A missing or unreadable body falls back to a default request
    val req = runCatching {
        call.receive<SocialApproveOrWithholdPostRequest>()
    }.getOrDefault(SocialApproveOrWithholdPostRequest())

    // Any exception from the service, including one from resolving the actor, becomes a 400
    // carrying the exception message, so the failure reason reaches the client verbatim.
    runCatching {
        serviceProvider().approveOrWithholdChannelVariant(
            tenantId = tenantId,
            actorId = resolveActorId(call),
            postId = postId,
            provider = provider,
            decision = req.decision,
            notes = req.notes
        )
    }.onSuccess { out ->
        call.respond(out)
    }.onFailure { ex ->
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("SOCIAL_APPROVAL_REJECTED", ex.message ?: "Channel approval rejected")
        )
    }
}
