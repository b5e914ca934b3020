/*
 * Registers the HTTP routes of a tenant-scoped social publishing service on a Ktor Route and
 * implements three of its request handlers here. Each handler follows the same order: validate
 * path parameters, run the injected tenant-access predicate, parse the body, then call the service
 * and map any failure to an ErrorResponse. Registration binds three injected dependencies (access
 * predicate, service provider, actor resolver) into small factories that wrap the route functions.
 * The defaults take the actor from the security principal and refuse every tenant, so tenant
 * routes only succeed when a caller passes its own access check.
 */
package app.host.social

import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route

/**
 * Parameters are checked before access, so a blank tenantId gets 400 VALIDATION_ERROR rather than
 * 403. The body is read only after the access check passes. Any exception from the service or from
 * resolveActorId becomes 400 SOCIAL_OPERATION_REJECTED carrying the exception message.
 */
internal suspend fun RoutingContext.updatePostRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String
) {
    // Trimming first means a value of "  " becomes "" and is rejected by isNullOrBlank below.
    val tenantId = call.parameters["tenantId"]?.trim()
    val postId = call.parameters["postId"]?.trim()
    if (tenantId.isNullOrBlank() || postId.isNullOrBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "tenantId and postId are required"
            )
        )
        return
    }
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
    // Any exception while deserializing, such as malformed JSON or missing fields, collapses to
    // null and gets the same 400 as a blank title or body.
    val req = runCatching { call.receive<SocialCreateOrUpdatePostRequest>() }.getOrNull()
    if (req == null || req.title.isBlank() || req.body.isBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "Post title and body are required"
            )
        )
        return
    }
    runCatching {
        // resolveActorId runs inside runCatching. With the default resolver, a call without a
        // human principal therefore returns 400 with message "Authenticated social actor required"
        // instead of escaping the handler.
        serviceProvider().updateSocialPost(tenantId, resolveActorId(call), postId, req)
    }.onSuccess {
        // No status is given, so the service result is sent with the default 200.
        call.respond(it)
    }.onFailure { error ->
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                code = "SOCIAL_OPERATION_REJECTED",
                message = error.message ?: "Failed to update post"
            )
        )
    }
}

/**
 * The provider path segment is uppercased before enum lookup. For example, "linkedin" becomes
 * "LINKEDIN" and resolves to SocialProviderType.LINKEDIN, while an unknown name makes valueOf
 * throw, yielding null and a 400. Unlike tenantId and postId, provider is not trimmed.
 */
suspend fun RoutingContext.approveOrWithholdSocialPost(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String
) {
    val tenantId = call.parameters["tenantId"]?.trim()
    val postId = call.parameters["postId"]?.trim()
    val provider = call.parameters["provider"]?.uppercase()?.let {
        runCatching { SocialProviderType.valueOf(it) }.getOrNull()
    }
    // A single 400 covers all three parameters, so the message does not say which one failed.
    if (tenantId.isNullOrBlank() || postId.isNullOrBlank() || provider == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION_ERROR", "tenantId, postId, and valid provider are required")
        )
        return
    }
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

    // As in updatePostRoute, actor resolution and service failures both map to 400, here with code
    // SOCIAL_APPROVAL_REJECTED.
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

/**
 * Validation and access checks match updatePostRoute, but the service call below is not wrapped in
 * runCatching. Exceptions from the service or from resolveActorId propagate out of this handler to
 * Ktor's pipeline. Success answers 201 Created.
 */
internal suspend fun RoutingContext.ingestCommentRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String
) {
    val tenantId = call.parameters["tenantId"]?.trim()
    val postId = call.parameters["postId"]?.trim()
    if (tenantId.isNullOrBlank() || postId.isNullOrBlank()) {
        call.respond(
            status = HttpStatusCode.BadRequest,
            message = ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId and postId are required")
        )
        return
    }
    if (!authorizeTenantAccess(call, tenantId)) {
        call.respond(
            status = HttpStatusCode.Forbidden,
            message = ErrorResponse(
                code = "TENANT_ISOLATION_DENIED",
                message = "Cross-tenant access denied for tenant $tenantId"
            )
        )
        return
    }
    // This is the receiver form of runCatching on call. Deserialization failures become null
    // exactly as in the other handlers.
    val req = call.runCatching { receive<SocialIngestCommentRequest>() }.getOrNull()
    // Only commentText is validated here; other request fields go to the service unchecked.
    if (req == null || req.commentText.isBlank()) {
        call.respond(
            status = HttpStatusCode.BadRequest,
            message = ErrorResponse(code = "VALIDATION_ERROR", message = "commentText is required")
        )
        return
    }
    val state = serviceProvider().ingestCommentAndRecommendReply(
        tenantId = tenantId,
        actorId = resolveActorId(call),
        postId = postId,
        request = req
    )
    call.respond(status = HttpStatusCode.Created, message = state)
}

/**
 * These strings equal the route prefix registered below plus each provider's callback path, so
 * they must be changed together with those routes.
 */
val PUBLIC_EZRA_SOCIAL_OAUTH_CALLBACK_PATHS =
    setOf("/api/portal/ezra/social/linkedin/oauth/callback", "/api/portal/ezra/social/meta/oauth/callback")

/**
 * This is exact string membership with no normalization. A trailing slash or a different case does
 * not match.
 */
fun isPublicEzraSocialOAuthCallbackPath(path: String): Boolean =
    path in PUBLIC_EZRA_SOCIAL_OAUTH_CALLBACK_PATHS

/**
 * This overload wraps a fixed instance, so every request sees the same service object.
 */
fun Route.ezraSocialPlatformRoutes(
    service: EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String = ::resolveActorIdFromPrincipal,
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean = ::denyTenantAccess,
) {
    ezraSocialPlatformRoutes({ service }, resolveActorId, authorizeTenantAccess)
}

/**
 * serviceProvider is invoked inside each handler at request time, not while routes are being
 * registered.
 */
fun Route.ezraSocialPlatformRoutes(
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String = ::resolveActorIdFromPrincipal,
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean = ::denyTenantAccess,
) {
    route("/api/portal/ezra/social") {
        get("/linkedin/oauth/callback") {
            // A missing or whitespace-only tenantId query parameter falls back to a fixed tenant
            // id literal. This callback never consults authorizeTenantAccess.
            val tenantId =
                call.request.queryParameters["tenantId"]?.trim()?.takeIf(String::isNotEmpty) ?: "tenant-colter-ltd"
            val service = serviceProvider()
            // state and error are trimmed, while code and error_description are passed as
            // received. Absent query parameters arrive as null.
            val outcome = service.handleOAuthCallback(
                SocialProviderType.LINKEDIN,
                tenantId,
                call.request.queryParameters["state"]?.trim(),
                call.request.queryParameters["code"],
                call.request.queryParameters["error"]?.trim(),
                call.request.queryParameters["error_description"],
            )
            // The outcome body is sent either way; only the status depends on outcome.accepted.
            call.respond(if (outcome.accepted) HttpStatusCode.OK else HttpStatusCode.BadRequest, outcome)
        }
        get("/meta/oauth/callback", metaOAuthCallbackHandler(serviceProvider))
        get("/linkedin/capability", linkedInCapabilityHandler(authorizeTenantAccess, serviceProvider))
        get("/meta/capability", metaCapabilityHandler(authorizeTenantAccess, serviceProvider))
        // Ktor ranks a tailcard selector below constant segments. The explicit callback and
        // capability routes above therefore win, and any other path under this prefix reaches
        // notFoundRoute.
        route("{...}") { handle(ezraSocialFallback()) }
    }
    // This catch-all coexists with the tenant routes below, because their constant and parameter
    // segments outrank the tailcard. Only unmatched /api/social paths reach the fallback.
    route("/api/social") {
        route("{...}") { handle(ezraSocialApiFallback()) }
    }
    // Every handler in this block reads tenantId from this path segment and receives the same
    // access predicate.
    route("/api/social/tenants/{tenantId}") {
        get("/state", stateHandler(authorizeTenantAccess, serviceProvider))
        get("/calendar", calendarHandler(authorizeTenantAccess, serviceProvider))
        get("/linkedin/gate-pack", linkedInGatePackHandler(authorizeTenantAccess, serviceProvider))
        get("/meta/gate-pack", metaGatePackHandler(authorizeTenantAccess, serviceProvider))
        put("/controls", updateControlsHandler(authorizeTenantAccess, serviceProvider, resolveActorId))
        post("/linkedin/connect", linkedInConnectHandler(authorizeTenantAccess, serviceProvider, resolveActorId))
        post(
            "/linkedin/disconnect",
            linkedInDisconnectHandler(authorizeTenantAccess, serviceProvider, resolveActorId),
        )
        post("/meta/connect", metaConnectHandler(authorizeTenantAccess, serviceProvider, resolveActorId))
        post("/meta/disconnect", metaDisconnectHandler(authorizeTenantAccess, serviceProvider, resolveActorId))
        post("/campaigns", createCampaignHandler(authorizeTenantAccess, serviceProvider, resolveActorId))
        post("/plans", createPlanHandler(authorizeTenantAccess, serviceProvider, resolveActorId))
        post("/assets", createAssetHandler(authorizeTenantAccess, serviceProvider, resolveActorId))
        post("/posts", createPostHandler(authorizeTenantAccess, serviceProvider, resolveActorId))
        // Bound to updatePostRoute, defined in this package.
        put("/posts/{postId}", updatePostHandler(authorizeTenantAccess, serviceProvider, resolveActorId))
        put(
            "/posts/{postId}/variants/{provider}",
            updateVariantHandler(authorizeTenantAccess, serviceProvider, resolveActorId),
        )
        // Bound to approveOrWithholdSocialPost; {provider} is the segment it uppercases and
        // resolves.
        post(
            "/posts/{postId}/variants/{provider}/approval",
            variantApprovalHandler(authorizeTenantAccess, serviceProvider, resolveActorId),
        )
        post("/posts/{postId}/duplicate", duplicatePostHandler(authorizeTenantAccess, serviceProvider, resolveActorId))
        post(
            "/posts/{postId}/quality-review",
            qualityReviewHandler(authorizeTenantAccess, serviceProvider, resolveActorId),
        )
        post("/posts/{postId}/approval", postApprovalHandler(authorizeTenantAccess, serviceProvider, resolveActorId))
        post("/posts/{postId}/schedule", schedulePostHandler(authorizeTenantAccess, serviceProvider, resolveActorId))
        post(
            "/posts/{postId}/schedule/multichannel",
            scheduleMultichannelHandler(authorizeTenantAccess, serviceProvider, resolveActorId),
        )
        post("/posts/{postId}/cancel", cancelPostHandler(authorizeTenantAccess, serviceProvider, resolveActorId))
        post("/posts/{postId}/dry-run", dryRunPostHandler(authorizeTenantAccess, serviceProvider, resolveActorId))
        post("/posts/{postId}/publish", publishPostHandler(authorizeTenantAccess, serviceProvider, resolveActorId))
        post("/scheduler/tick", schedulerTickHandler(authorizeTenantAccess, serviceProvider, resolveActorId))
        // Bound to ingestCommentRoute, which replies 201 and lets service exceptions propagate.
        post("/posts/{postId}/comments", createCommentHandler(authorizeTenantAccess, serviceProvider, resolveActorId))
        post(
            "/comments/{commentId}/approve",
            approveCommentHandler(authorizeTenantAccess, serviceProvider, resolveActorId),
        )
        post(
            "/comments/{commentId}/publish",
            publishCommentHandler(authorizeTenantAccess, serviceProvider, resolveActorId),
        )
        post(
            "/posts/{postId}/metrics",
            postMetricsHandler(authorizeTenantAccess, serviceProvider, resolveActorId),
        )
    }
}

/**
 * Throws IllegalArgumentException when there is no principal or no human userId. Callers that wrap
 * it in runCatching turn that into a 400.
 */
private fun resolveActorIdFromPrincipal(call: ApplicationCall): String =
    call.securityPrincipal()?.human?.userId ?: throw IllegalArgumentException("Authenticated social actor required")

// Without an explicit check, tenant access is always denied.
@Suppress("UnusedParameter")
private fun denyTenantAccess(call: ApplicationCall, tenantId: String): Boolean {
    // With this default, every tenant-scoped handler answers 403 TENANT_ISOLATION_DENIED once its
    // parameters are valid. The OAuth callbacks do not call it.
    return false
}

// Route handler factories: each binds one route function of this package to its dependencies.
private typealias SocialHandler = suspend RoutingContext.() -> Unit
/**
 * These aliases match the parameter types of the public registration functions, so factories and
 * route functions stay interchangeable.
 */
private typealias TenantAccess = (ApplicationCall, String) -> Boolean
private typealias SocialService = () -> EzraSocialPlatformService
private typealias ActorResolver = (ApplicationCall) -> String

/**
 * Receives only the service provider; no access predicate or actor resolver is bound.
 */
private fun metaOAuthCallbackHandler(sp: SocialService): SocialHandler = { oauthCallbackRoute(sp) }
private fun linkedInCapabilityHandler(a: TenantAccess, sp: SocialService): SocialHandler = { linkedInCapabilityRoute(a, sp) }
private fun metaCapabilityHandler(a: TenantAccess, sp: SocialService): SocialHandler = { metaCapabilityRoute(a, sp) }
private fun ezraSocialFallback(): SocialHandler = { notFoundRoute() }
/**
 * Here `this` is the RoutingContext of the current request, passed explicitly because this route
 * function takes it as an argument.
 */
private fun ezraSocialApiFallback(): SocialHandler = { unknownSocialPlatformRoute(this) }
/**
 * Same explicit `this` pattern as above, for the state route.
 */
private fun stateHandler(a: TenantAccess, sp: SocialService): SocialHandler = { socialPlatformStateRoute(this, a, sp) }
private fun calendarHandler(a: TenantAccess, sp: SocialService): SocialHandler = { calendarRoute(a, sp) }
private fun linkedInGatePackHandler(a: TenantAccess, sp: SocialService): SocialHandler = { inspectLinkedInCapabilityRoute(a, sp) }
private fun metaGatePackHandler(a: TenantAccess, sp: SocialService): SocialHandler = { inspectLiveMetaCapabilityRoute(a, sp) }
private fun updateControlsHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { updateFounderControlsRoute(a, sp, r) }
private fun linkedInConnectHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { connectLinkedIn(a, sp, r) }
private fun linkedInDisconnectHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { disconnectLinkedIn(a, sp, r) }
private fun metaConnectHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { handleConnectMeta(a, sp, r) }
private fun metaDisconnectHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { handleDisconnectMeta(a, sp, r) }
private fun createCampaignHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { createSocialCampaignRoute(this, a, sp, r) }
private fun createPlanHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { createContentPlanRoute(a, sp, r) }
private fun createAssetHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { registerBrandAssetRoute(a, sp, r) }
private fun createPostHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { handleCreatePost(a, sp, r) }
/**
 * Wraps updatePostRoute in this file.
 */
private fun updatePostHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { updatePostRoute(a, sp, r) }
private fun updateVariantHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { handleChannelVariantUpdate(a, sp, r) }
/**
 * Wraps approveOrWithholdSocialPost in this file.
 */
private fun variantApprovalHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { approveOrWithholdSocialPost(a, sp, r) }
private fun duplicatePostHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { duplicatePostRoute(a, sp, r) }
private fun qualityReviewHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { submitPostForReviewRoute(a, sp, r) }
private fun postApprovalHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { approveOrWithholdPostRoute(a, sp, r) }
private fun schedulePostHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { handleSocialSchedulePost(this, a, sp, r) }
private fun scheduleMultichannelHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { ezraSocialScheduleMultiChannelPost(a, sp, r) }
/**
 * The handler object is constructed once, when routes are registered. That same instance serves
 * every request to this path, so any state it holds is shared across calls.
 */
private fun cancelPostHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler =
    CancelScheduledPostHandler(a, sp, r).let { handler -> { handler.handle(this) } }
/**
 * Same single-instance pattern as the cancel handler.
 */
private fun dryRunPostHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler =
    DryRunPublishHandler(a, sp, r).let { handler -> { handler.handle(this) } }
/**
 * publishPostRoute is called here at registration and must itself return the per-request handler.
 * No lambda wraps it.
 */
private fun publishPostHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = publishPostRoute(a, sp, r)
/**
 * runSchedulerTickRoute is likewise invoked once at registration time and returns the handler.
 */
private fun schedulerTickHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = runSchedulerTickRoute(a, sp, r)
/**
 * Wraps ingestCommentRoute in this file.
 */
private fun createCommentHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { ingestCommentRoute(a, sp, r) }
private fun approveCommentHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { approveCommentReplyRoute(a, sp, r) }
private fun publishCommentHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { publishCommentReplyRoute(a, sp, r) }
private fun postMetricsHandler(a: TenantAccess, sp: SocialService, r: ActorResolver): SocialHandler = { recordMetricSnapshotRoute(a, sp, r) }
