/*
 * Handles a request to upsert one provider's variant of a post for a tenant. Path parameters are
 * validated first, then tenant access, then the body is parsed; the path provider is then set on
 * the payload before it goes to the service. Each failed step answers 400 or 403 with an
 * ErrorResponse and returns.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleChannelVariantUpdate(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String
) {
    val tenantId = call.parameters["tenantId"]?.trim()
    val postId = call.parameters["postId"]?.trim()
    // The value is uppercased so lowercase path values can match enum constant names, and an
    // unknown name becomes null instead of throwing.
    val providerRaw = call.parameters["provider"]?.uppercase()
    val provider = providerRaw?.let { raw ->
        runCatching { SocialProviderType.valueOf(raw) }.getOrNull()
    }
    if (tenantId.isNullOrBlank() || postId.isNullOrBlank() || provider == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "tenantId, postId, and valid provider are required"
            )
        )
        return
    }
    // This check runs before the body is read, so a denied caller's body is never parsed.
    if (!authorizeTenantAccess(call, tenantId)) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse(
                code = "TENANT_ISOLATION_DENIED",
                message = "Cross-tenant access denied for tenant $tenantId"
            )
        )
        return
    }
    // A body that fails to deserialize becomes null and gets the same 400 as a blank body.
    val payload = runCatching { call.receive<SocialUpsertChannelVariantRequest>() }.getOrNull()
    if (payload == null || payload.body.isNullOrBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "Variant body is required"
            )
        )
        return
    }
    // The provider from the path overrides any provider sent in the body.
    val normalizedPayload = payload.copy(provider = provider)
    // Any exception here, including one from resolveActorId, becomes a 400 carrying the
    // exception's message.
    runCatching {
        serviceProvider().upsertChannelVariant(
            tenantId = tenantId,
            actorId = resolveActorId(call),
            postId = postId,
            request = normalizedPayload
        )
    }
        .onSuccess { response -> call.respond(response) }
        .onFailure { error ->
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse(
                    code = "SOCIAL_VARIANT_REJECTED",
                    message = error.message ?: "Failed to update channel variant"
                )
            )
        }
}
