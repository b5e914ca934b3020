/*
 * Serves the agent store HTTP API: each route verifies the caller, forwards a request to the
 * control plane through AccountAuthCoordinator, then reshapes or re-checks the upstream reply
 * before answering. agentStoreRoutes mounts the same endpoint set twice, once under a tenantId
 * path segment. requireVerifiedStoreCaller turns the request into a VerifiedStoreCallerContext,
 * and the handlers here build control-plane paths from its verified workspace tenant rather than
 * the raw path segment. forwardAgentStoreControlPlaneRequest checks each path against
 * AgentStoreControlPlaneAllowlist and tries the coordinator's account layer first. Otherwise it
 * calls the control plane directly, using session headers read from the coordinator's private
 * state by reflection. The catalogue, product, purchase, seat and workspace parsers reject
 * payloads that name another tenant, and the device-platform and payment-channel rules decide
 * which checkout channels mobile callers may use.
 */
package app.host.commercial

import app.host.HostRuntime
import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.AccountAuthStatus
import app.host.account.AccountWorkspace
import app.host.account.AssessmentPortalProxyMethod
import app.host.account.CanonicalEnterpriseRole
import app.host.account.EntraHostConfig
import app.host.account.HostedAssessmentPortalAnchorStatus
import app.host.account.HostedAssessmentPortalSessionAnchor
import app.host.account.HostedAssessmentPortalSessionAnchorRepository
import app.host.agent.AgentService
import app.host.executive.CanonicalExecutiveRuntimeDefinition
import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.host.executive.ExecutiveService
import app.host.executive.ModelRoutingService
import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.KtorHttpExecutor
import app.host.module.auth.TrustedEndpoint
import app.host.security.CustomerPortalAuthConfig
import app.host.security.hasCustomerPortalOrigin
import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.CompanyRiskClass
import app.shared.domain.WorkItemKind
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.charset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentType
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.readRemaining
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.reflect.typeOf

/**
 * Shared by every upstream parse and request-body decode here. Unknown keys and lenient syntax are
 * accepted, defaults are written on encode, and explicitNulls = false leaves null properties out
 * of encoded output instead of writing them as null.
 */
internal val agentStoreJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
    explicitNulls = false
}

// Normalizes product ids and adds the alias form, so "exec-x" and "colter-executive-x" both match.
internal fun expandCommerciallyActivatedStoreProductIds(rawProductIds: Collection<String>): Set<String> {
    // Example: [" Exec-Calder ", "", "pro"] trims and lowercases to exec-calder and pro, drops the
    // blank entry, and adds the alias colter-executive-calder, giving three ids. Lowercasing with
    // Locale.ROOT keeps the result stable across JVM default locales. This matters because
    // parseAndEnrichStoreProduct looks ids up lowercased.
    return buildSet {
        rawProductIds
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotBlank() }
            .forEach { productId ->
                add(productId)
                // Only one alias step is added per id. Ids with neither prefix, such as pro, are
                // kept as they are and get no alias.
                when {
                    productId.startsWith("exec-") -> add("colter-executive-${productId.removePrefix("exec-")}")
                    productId.startsWith("colter-executive-") -> add("exec-${productId.removePrefix("colter-executive-")}")
                }
            }
    }
}

/**
 * Returns the set of paid product ids allowed to sell, or null for no restriction. The default
 * argument reads the two environment variables at call time and takes the first non-blank one, so
 * the result depends on the process environment when agentStoreRoutes is installed.
 */
internal fun resolveHostedCommerciallyActivatedStoreProducts(
    hostedMode: Boolean,
    configuredCsv: String? =
        System.getenv("COLTER_COMMERCIALLY_ACTIVATED_PRODUCTS")?.takeIf { it.isNotBlank() }
            ?: System.getenv("CP_COMMERCIALLY_ACTIVATED_PRODUCTS")?.takeIf { it.isNotBlank() }
): Set<String>? {
    // A configured list wins in every mode, even when hostedMode is false. Example: "exec-calder,
    // pro" splits into exec-calder and " pro". expandCommerciallyActivatedStoreProductIds trims
    // these, giving exec-calder, colter-executive-calder and pro.
    configuredCsv
        ?.takeIf { it.isNotBlank() }
        ?.let { csv ->
            return expandCommerciallyActivatedStoreProductIds(csv.split(','))
        }
    // A null result reaches parseAndEnrichStoreProduct, where it lets every paid non-marketplace
    // product through the activation check.
    if (!hostedMode) {
        return null
    }
    // Hosted mode without a configured list falls back to a fixed default set.
    return expandCommerciallyActivatedStoreProductIds(listOf("exec-calder", "pro"))
}

/**
 * Installs the agent store routes. The service providers wrap the HostRuntime lookups in
 * runCatching, so an unavailable service becomes null instead of an exception, and they are called
 * per request. The activation set is computed once, when the routes are installed. The default
 * execution gate is built with the same coordinator, executive provider and routing service as the
 * routes.
 */
fun Routing.agentStoreRoutes(
    coordinator: AccountAuthCoordinator,
    executiveServiceProvider: () -> ExecutiveService? = { runCatching { HostRuntime.executiveService }.getOrNull() },
    agentServiceProvider: () -> AgentService? = { runCatching { HostRuntime.agentService }.getOrNull() },
    modelRoutingService: ModelRoutingService = ModelRoutingService { id -> CanonicalExecutiveRuntimeRegistry.definition(id)?.manifest },
    executionGate: AgentStoreExecutionGate = AgentStoreExecutionGate(
        coordinator = coordinator,
        executiveServiceProvider = executiveServiceProvider,
        modelRoutingService = modelRoutingService
    ),
    commerciallyActivatedProductIds: Set<String>? =
        resolveHostedCommerciallyActivatedStoreProducts(coordinator.hostedMode())
) {
    // Without a tenant segment, requireVerifiedStoreCaller falls back to the tenantId or
    // workspaceId query parameters, or to the workspace headers, to pick a workspace.
    route("/api/agent-store") {
        mountAgentStoreEndpoints(coordinator, executiveServiceProvider, agentServiceProvider, modelRoutingService, executionGate, commerciallyActivatedProductIds)
    }
    // Same endpoint set. Here the path tenantId must be a safe segment and must agree with any
    // query or header workspace id; otherwise the request is rejected before any control-plane
    // call.
    route("/api/tenants/{tenantId}/agent-store") {
        mountAgentStoreEndpoints(coordinator, executiveServiceProvider, agentServiceProvider, modelRoutingService, executionGate, commerciallyActivatedProductIds)
    }
}

private fun Route.mountAgentStoreEndpoints(
    coordinator: AccountAuthCoordinator,
    executiveServiceProvider: () -> ExecutiveService?,
    agentServiceProvider: () -> AgentService?,
    modelRoutingService: ModelRoutingService,
    executionGate: AgentStoreExecutionGate,
    commerciallyActivatedProductIds: Set<String>?,
) {
    get("/products") { call.respondEnrichedAgentStoreCatalogue(coordinator, "products", executiveServiceProvider, agentServiceProvider, modelRoutingService, commerciallyActivatedProductIds) }
    get("/discoverable") { call.respondEnrichedAgentStoreCatalogue(coordinator, "discoverable", executiveServiceProvider, agentServiceProvider, modelRoutingService, commerciallyActivatedProductIds) }
    get("/products/{productId}") {
        // Set before verification, so error responses written by requireVerifiedStoreCaller also
        // carry no-store.
        call.response.header(HttpHeaders.CacheControl, "no-store")
        // A null caller means an error response has already been sent, so the handler only
        // returns.
        val caller = call.requireVerifiedStoreCaller(coordinator) ?: return@get
        // A missing parameter becomes an empty string and goes through the same isSafeSegment
        // check as any other value.
        val productId = call.parameters["productId"]?.trim() ?: ""
        if (!AgentStoreControlPlaneAllowlist.isSafeSegment(productId)) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION_ERROR", message = "Invalid productId"))
            return@get
        }
        // Rejected locally with 422, so assessment, hosting, private-agent and custom-agent ids
        // never reach the control plane through this route.
        if (isNonStoreCategoryProductId(productId)) {
            call.respond(HttpStatusCode.UnprocessableEntity, ErrorResponse(code = "COMMERCIAL_CATEGORY_MISMATCH", message = "Assessment one-time products, hosting subscriptions, and private workspace agents are not ACME Agent Store products"))
            return@get
        }
        // The tenant comes from the verified workspace. On the tenant-prefixed route, the path id
        // therefore only matters through the agreement checks in requireVerifiedStoreCaller.
        val cpPath = "/tenants/${caller.workspace.tenantId}/agent-store/products/$productId"
        when (val cpResult = coordinator.forwardAgentStoreControlPlaneRequest(AgentStoreProxyMethod.GET, cpPath, hostedCaller = caller.hostedCaller, correlationId = call.agentStoreCorrelationId())) {
            is AccountAuthControlPlaneResult.Failure -> call.respond(HttpStatusCode.fromValue(cpResult.status), ErrorResponse(code = cpResult.code, message = cpResult.message))
            is AccountAuthControlPlaneResult.Success -> {
                // Only 2xx bodies are parsed. Any other upstream status becomes an error through
                // parseControlPlaneError, which keeps the status except in the allowance-exceeded
                // and unavailable cases.
                if (cpResult.value.status in 200..299) {
                    // Null when the body is not a JSON object, names another tenant, fails
                    // parseAndEnrichStoreProduct, or describes a product whose id differs from the
                    // requested one. All of these become 502.
                    val detail = buildEnrichedProductDetailResponse(cpResult.value.body, productId, caller, executiveServiceProvider(), modelRoutingService, commerciallyActivatedProductIds)
                    if (detail == null) {
                        call.respond(HttpStatusCode.BadGateway, ErrorResponse(code = "CONTROL_PLANE_UNSAFE_RESPONSE", message = "Control Plane returned an invalid store product detail payload"))
                        return@get
                    }
                    call.respond(HttpStatusCode.OK, detail)
                } else {
                    val err = parseControlPlaneError(cpResult.value)
                    call.respond(HttpStatusCode.fromValue(err.status), ErrorResponse(code = err.code, message = err.message))
                }
            }
        }
    }
    get("/purchases") {
        call.response.header(HttpHeaders.CacheControl, "no-store")
        val caller = call.requireVerifiedStoreCaller(coordinator) ?: return@get
        // The path uses the verified workspace tenant, and parsePurchasesPayload then requires
        // every record to match that tenant.
        val cpPath = "/tenants/${caller.workspace.tenantId}/agent-store/purchases"
        when (val cpResult = coordinator.forwardAgentStoreControlPlaneRequest(AgentStoreProxyMethod.GET, cpPath, hostedCaller = caller.hostedCaller, correlationId = call.agentStoreCorrelationId())) {
            is AccountAuthControlPlaneResult.Failure -> call.respond(HttpStatusCode.fromValue(cpResult.status), ErrorResponse(code = cpResult.code, message = cpResult.message))
            is AccountAuthControlPlaneResult.Success -> {
                if (cpResult.value.status in 200..299) {
                    // The caller's account id and workspace type fill in records that omit them. A
                    // single record for another tenant, a non-object element, or a record missing
                    // purchaseId or productId makes the whole list null.
                    val purchases =
                        parsePurchasesPayload(
                            rawBody = cpResult.value.body,
                            expectedTenantId = caller.workspace.tenantId,
                            defaultAccountId = caller.accountId,
                            defaultWorkspaceType = caller.workspaceType,
                        ) ?: run {
                            call.respond(HttpStatusCode.BadGateway, ErrorResponse(code = "CONTROL_PLANE_UNSAFE_RESPONSE", message = "Control Plane returned an invalid agent store purchases payload"))
                            return@get
                        }
                    // The response envelope is built from the verified caller, not from fields in
                    // the upstream body.
                    call.respond(
                        HttpStatusCode.OK,
                        AgentStorePurchaseListResponseDto(
                            accountId = caller.accountId,
                            workspaceId = caller.workspace.tenantId,
                            workspaceType = caller.workspaceType,
                            purchases = purchases,
                        ),
                    )
                } else {
                    val err = parseControlPlaneError(cpResult.value)
                    call.respond(HttpStatusCode.fromValue(err.status), ErrorResponse(code = err.code, message = err.message))
                }
            }
        }
    }
    // Purchase creation is delegated to handleAgentStorePurchaseRequest, with the same
    // coordinator, executive provider, routing service and activation set as the catalogue.
    post("/purchases") { handleAgentStorePurchaseRequest(coordinator, executiveServiceProvider, modelRoutingService, commerciallyActivatedProductIds) }

    // Seat listing, assignment and revocation are delegated. The member id in the DELETE path is
    // read by revokeStoreSeat.
    route("/products/{productId}/seats") {
        get { handleAgentStoreSeats(coordinator) }
        post { handleAgentStoreSeatMutation(coordinator) }
        delete("/{memberAccountId}") { revokeStoreSeat(coordinator) }
    }
    post("/products/{productId}/refund-revoke") {
        call.response.header(HttpHeaders.CacheControl, "no-store")
        // mutating = true makes hosted callers pass the customer portal origin check before their
        // workspace is resolved.
        val caller = call.requireVerifiedStoreCaller(coordinator, true) ?: return@post
        // Only organisation workspaces are role-checked; an individual workspace caller passes
        // straight to the product id check.
        if (caller.workspaceType == StoreWorkspaceCustomerType.ORGANISATION &&
            !CanonicalEnterpriseRole.canRefundRevokeOrganisationStoreProducts(caller.workspace.role)
        ) {
            call.respond(
                HttpStatusCode.Forbidden,
                ErrorResponse(
                    code = "INSUFFICIENT_ENTERPRISE_ROLE",
                    message = "Organisation store refund-revoke requires OWNER or ENTERPRISE_ADMIN role " +
                        "(caller role: ${caller.workspace.canonicalEnterpriseRole})",
                ),
            )
            return@post
        }
        val productId = call.parameters["productId"]?.trim() ?: ""
        if (!AgentStoreControlPlaneAllowlist.isSafeSegment(productId)) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION_ERROR", message = "Invalid productId"))
            return@post
        }
        // An empty or whitespace-only body decodes to the DTO built from "{}", so the DTO's
        // defaults apply. A non-empty invalid body gets 400 and null.
        val refundRequest =
            call.receiveOptionalJsonBodyOrNull(agentStoreJson.decodeFromString<AgentStoreRefundRevokeRequestDto>("{}"))
                ?: return@post
        // A blank reason is replaced with a fixed default, so the upstream body always carries a
        // non-blank reason.
        val reason = refundRequest.reason.ifBlank { "Customer refund or administrator revocation" }
        // Only the reason field is forwarded; any other field in the request body is dropped.
        val cpBody =
            agentStoreJson.encodeToString(
                buildJsonObject {
                    put("reason", reason)
                },
            )
        val cpPath = "/tenants/${caller.workspace.tenantId}/agent-store/products/$productId/refund-revoke"
        // The idempotency key comes from the Idempotency-Key or X-Idempotency-Key header, or else
        // is a fresh random UUID. A retry without a header therefore sends a different key each
        // time.
        when (val cpResult = coordinator.forwardAgentStoreControlPlaneRequest(AgentStoreProxyMethod.POST, cpPath, canonicalJsonBody = cpBody, hostedCaller = caller.hostedCaller, correlationId = call.agentStoreCorrelationId(), idempotencyKey = call.agentStoreIdempotencyKey())) {
            is AccountAuthControlPlaneResult.Failure -> call.respond(HttpStatusCode.fromValue(cpResult.status), ErrorResponse(code = cpResult.code, message = cpResult.message))
            is AccountAuthControlPlaneResult.Success -> {
                if (cpResult.value.status in 200..299) {
                    // A body that is not a JSON object gives null here and ends in the 502 below.
                    val purchaseObj = runCatching { agentStoreJson.parseToJsonElement(cpResult.value.body).jsonObject }.getOrNull()
                    // The receipt may wrap the purchase record in a "purchase" field.
                    val record =
                        purchaseObj?.let {
                            // Tenant checking is done by parsePurchaseRecord, which rejects a
                            // receipt naming a different tenant and so leads to the 502 branch.
                            parsePurchaseRecord(
                                it["purchase"] as? JsonObject ?: it,
                                caller.workspace.tenantId,
                                caller.accountId,
                                caller.workspaceType,
                            )
                        } ?: run {
                            call.respond(HttpStatusCode.BadGateway, ErrorResponse(code = "CONTROL_PLANE_UNSAFE_RESPONSE", message = "Control Plane returned an invalid refund-revoke receipt"))
                            return@post
                        }
                    // The upstream 2xx status is echoed, so a 201 or 202 from the control plane
                    // reaches the client unchanged, along with the reshaped record.
                    call.respond(HttpStatusCode.fromValue(cpResult.value.status), record)
                } else {
                    val err = parseControlPlaneError(cpResult.value)
                    call.respond(HttpStatusCode.fromValue(err.status), ErrorResponse(code = err.code, message = err.message))
                }
            }
        }
    }
    post("/products/{productId}/usage-consume") {
        call.response.header(HttpHeaders.CacheControl, "no-store")
        val caller = call.requireVerifiedStoreCaller(coordinator, true) ?: return@post
        val productId = call.parameters["productId"]?.trim() ?: ""
        // The body is required here: receiveJsonBodyOrNull answers 400 for an empty body or for
        // any content type other than application/json.
        val request = call.receiveJsonBodyOrNull<AgentStoreUsageConsumeRequestDto>() ?: return@post
        // The gate's decision is mapped directly. Allowed returns its response with 200; Denied
        // returns its own HTTP status and error code.
        when (val decision = executionGate.authorizeAndConsume(caller, productId, request, call.agentStoreCorrelationId(), call.agentStoreIdempotencyKey())) {
            is AgentStoreGateDecision.Allowed -> call.respond(HttpStatusCode.OK, decision.response)
            is AgentStoreGateDecision.Denied -> call.respond(HttpStatusCode.fromValue(decision.httpStatus), ErrorResponse(code = decision.code, message = decision.message))
        }
    }
    // A new handler object is created for each request and invoked with the routing context.
    post("/checkout-orders") { AgentStoreCheckoutOrdersHandler(coordinator, executiveServiceProvider, modelRoutingService, commerciallyActivatedProductIds)(this) }
    post("/checkout-orders/{checkoutOrderId}/verify") {
        call.response.header(HttpHeaders.CacheControl, "no-store")
        val caller = call.requireVerifiedStoreCaller(coordinator, true) ?: return@post
        val checkoutOrderId = call.parameters["checkoutOrderId"]?.trim() ?: ""
        if (!AgentStoreControlPlaneAllowlist.isSafeSegment(checkoutOrderId)) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION_ERROR", message = "Invalid checkoutOrderId"))
            return@post
        }
        // An empty body becomes an empty object, so a bodiless verify call is forwarded with just
        // the idempotency key.
        val bodyObj = call.receiveOptionalJsonBodyOrNull(buildJsonObject {}) ?: return@post
        // A key in the body takes precedence over the headers. Example: body key k1 with header
        // key k2 forwards k1 in both the body and the Idempotency-Key header.
        val idempotencyKey = bodyObj.optString("idempotencyKey") ?: call.agentStoreIdempotencyKey()
        val forwardedBody =
            buildJsonObject {
                // Body fields are copied first and idempotencyKey is put last, so the resolved key
                // overwrites whatever the body held under that name.
                bodyObj.forEach { (key, value) -> put(key, value) }
                put("idempotencyKey", idempotencyKey)
            }
        // The same key goes into the forwarded body and the upstream header, keeping the two in
        // step.
        call.forwardAndRespondStoreJson(coordinator, caller, AgentStoreProxyMethod.POST, "/tenants/${caller.workspace.tenantId}/agent-store/checkout-orders/$checkoutOrderId/verify", agentStoreJson.encodeToString(forwardedBody), idempotencyKey)
    }
    // Restore checks run in a fixed order before anything is forwarded: platform conflicts, then
    // the channel allowlist, then receipt-to-platform matching.
    post("/purchases/restore") {
        call.response.header(HttpHeaders.CacheControl, "no-store")
        val caller = call.requireVerifiedStoreCaller(coordinator, true) ?: return@post
        val bodyObj = call.receiveOptionalJsonBodyOrNull(buildJsonObject {}) ?: return@post
        // Platform values come from two headers, the devicePlatform query parameter and the body,
        // all merged by resolveStoreDevicePlatform.
        val platformRes = resolveStoreDevicePlatform(call, bodyObj.optString("devicePlatform"))
        // Checked before the mobile/non-mobile conflict, so a request naming iOS, Android and web
        // gets 422, not 403.
        if (platformRes.hasCrossMobileConflict) {
            call.respond(HttpStatusCode.UnprocessableEntity, ErrorResponse(code = "INVALID_NATIVE_STORE_RECEIPT_PLATFORM", message = "Conflicting mobile devicePlatform values supplied across headers, query parameters, and request body."))
            return@post
        }
        if (platformRes.hasMobileConflict) {
            call.respond(HttpStatusCode.Forbidden, ErrorResponse(code = "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED", message = "Conflicting mobile and non-mobile devicePlatform values are not permitted."))
            return@post
        }
        val resolvedDevicePlatform = platformRes.platform
        // Only the top-level channel is uppercased and later rewritten into the forwarded body.
        // Nested receipt channels are checked in uppercase but forwarded as sent.
        val topLevelChannel = bodyObj.optString("paymentChannel")?.uppercase(Locale.ROOT)
        // Each element of restorableReceipts and receipts contributes its paymentChannel, else
        // channel, else store. Non-object elements, and objects with none of the three keys, are
        // ignored.
        val nestedReceiptChannels =
            listOf("restorableReceipts", "receipts")
                .flatMap { key -> (bodyObj[key] as? JsonArray)?.toList() ?: emptyList() }
                .mapNotNull { elem ->
                    (elem as? JsonObject)?.let { obj ->
                        (obj.optString("paymentChannel") ?: obj.optString("channel") ?: obj.optString("store"))
                            ?.uppercase(Locale.ROOT)
                    }
                }
        // An empty list is possible and passes every check below, so a restore with no channel
        // anywhere is forwarded.
        val allRestoreChannels = listOfNotNull(topLevelChannel) + nestedReceiptChannels
        // Restoration accepts only native store receipts that match the device platform.
        val allowedNativeRestoreChannels = setOf("NATIVE_APPLE_APP_STORE_RECEIPT", "NATIVE_GOOGLE_PLAY_RECEIPT")
        // Any channel outside the two native receipt values rejects the whole request. Example: a
        // top-level "native_google_play_receipt" is uppercased and passes, while a nested receipt
        // with channel "card" fails with 403.
        if (allRestoreChannels.any { it !in allowedNativeRestoreChannels }) {
            call.respond(HttpStatusCode.Forbidden, ErrorResponse(code = "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED", message = "Purchase restoration only permits native Apple App Store or Google Play receipts."))
            return@post
        }
        // An Apple receipt fails when any Android value was supplied, or when a platform was
        // resolved that is not iOS. Example: devicePlatform WEB resolves to WEB and isIos is
        // false, so the result is 422. With no platform at all, the check passes.
        if (allRestoreChannels.any { it == "NATIVE_APPLE_APP_STORE_RECEIPT" } &&
            (platformRes.isAndroid || (resolvedDevicePlatform != null && !platformRes.isIos))
        ) {
            call.respond(HttpStatusCode.UnprocessableEntity, ErrorResponse(code = "INVALID_NATIVE_STORE_RECEIPT_PLATFORM", message = "NATIVE_APPLE_APP_STORE_RECEIPT requires an iOS devicePlatform."))
            return@post
        }
        // Mirror of the Apple rule, applied to Google Play receipts and Android platforms.
        if (allRestoreChannels.any { it == "NATIVE_GOOGLE_PLAY_RECEIPT" } &&
            (platformRes.isIos || (resolvedDevicePlatform != null && !platformRes.isAndroid))
        ) {
            call.respond(HttpStatusCode.UnprocessableEntity, ErrorResponse(code = "INVALID_NATIVE_STORE_RECEIPT_PLATFORM", message = "NATIVE_GOOGLE_PLAY_RECEIPT requires an Android devicePlatform."))
            return@post
        }
        val idempotencyKey = bodyObj.optString("idempotencyKey") ?: call.agentStoreIdempotencyKey()
        val forwardedBody =
            buildJsonObject {
                bodyObj.forEach { (key, value) -> put(key, value) }
                // The normalised, uppercased platform replaces the body's raw value, so the
                // control plane sees the same value the checks used.
                resolvedDevicePlatform?.let { put("devicePlatform", it) }
                topLevelChannel?.let { put("paymentChannel", it) }
                put("idempotencyKey", idempotencyKey)
            }
        call.forwardAndRespondStoreJson(coordinator, caller, AgentStoreProxyMethod.POST, "/tenants/${caller.workspace.tenantId}/agent-store/purchases/restore", agentStoreJson.encodeToString(JsonObject.serializer(), forwardedBody), idempotencyKey)
    }
    // Registers three POST routes that share one handler. The action name appears in the local
    // path and is appended to the control-plane path.
    listOf("renew", "cancel", "usage-packages").forEach { action ->
        post("/purchases/{purchaseId}/$action") {
            call.response.header(HttpHeaders.CacheControl, "no-store")
            val caller = call.requireVerifiedStoreCaller(coordinator, true) ?: return@post
            val purchaseId = call.parameters["purchaseId"]?.trim() ?: ""
            if (!AgentStoreControlPlaneAllowlist.isSafeSegment(purchaseId)) {
                call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION_ERROR", message = "Invalid purchaseId"))
                return@post
            }
            val bodyObj = call.receiveOptionalJsonBodyOrNull(buildJsonObject {}) ?: return@post
            val platformRes = resolveStoreDevicePlatform(call, bodyObj.optString("devicePlatform"))
            val rawPaymentChannel = bodyObj.optString("paymentChannel")?.uppercase(Locale.ROOT)
            // The receipt id is looked up under three names, and the first non-blank one wins. It
            // only matters for native channels in validateAndResolveStorePaymentChannel.
            val verificationReceiptId =
                bodyObj.optString("verificationReceiptId")
                    ?: bodyObj.optString("nativeStoreReceipt")
                    ?: bodyObj.optString("receiptId")
            val resolvedDevicePlatform = platformRes.platform
            // Renewals and usage packages validate the payment channel against the device platform.
            val effectivePaymentChannel =
                if (action == "usage-packages" || action == "renew") {
                    // Used only when the body names neither billingModel nor billingCycle; it
                    // decides the default channel on non-mobile platforms. Example: a web renew
                    // with no channel resolves to the subscription merchant channel, and a usage
                    // package to the one-time order channel.
                    val defaultBillingCycle = if (action == "usage-packages") "ONE_TIME" else "MONTHLY_SUBSCRIPTION"
                    val billingModel =
                        bodyObj.optString("billingModel")
                            ?: bodyObj.optString("billingCycle")
                            ?: defaultBillingCycle
                    val channelValidation =
                        validateAndResolveStorePaymentChannel(platformRes, rawPaymentChannel, false, verificationReceiptId, billingModel)
                    // Both fields are set together on every error result built in
                    // validateAndResolveStorePaymentChannel. The handler returns after responding.
                    if (channelValidation.errorStatus != null && channelValidation.errorResponse != null) {
                        call.respond(channelValidation.errorStatus, channelValidation.errorResponse)
                        return@post
                    }
                    channelValidation.resolvedPaymentChannel
                } else {
                    // Cancel applies only the platform-conflict checks, in the same order and with
                    // the same codes as restore. It forwards the uppercased channel without
                    // checking it.
                    if (platformRes.hasCrossMobileConflict) {
                        call.respond(HttpStatusCode.UnprocessableEntity, ErrorResponse(code = "INVALID_NATIVE_STORE_RECEIPT_PLATFORM", message = "Conflicting mobile devicePlatform values supplied across headers, query parameters, and request body."))
                        return@post
                    }
                    if (platformRes.hasMobileConflict) {
                        call.respond(HttpStatusCode.Forbidden, ErrorResponse(code = "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED", message = "Conflicting mobile and non-mobile devicePlatform values are not permitted."))
                        return@post
                    }
                    rawPaymentChannel
                }
            // Same key precedence as the other write routes: the body first, then the headers,
            // then a random UUID.
            val idempotencyKey = bodyObj.optString("idempotencyKey") ?: call.agentStoreIdempotencyKey()
            val forwardedBody =
                buildJsonObject {
                    bodyObj.forEach { (key, value) -> put(key, value) }
                    resolvedDevicePlatform?.let { put("devicePlatform", it) }
                    // A validated channel overrides the body's paymentChannel. When the channel is
                    // null, the body's value is kept as sent.
                    effectivePaymentChannel?.let { put("paymentChannel", it) }
                    put("idempotencyKey", idempotencyKey)
                }
            call.forwardAndRespondStoreJson(coordinator, caller, AgentStoreProxyMethod.POST, "/tenants/${caller.workspace.tenantId}/agent-store/purchases/$purchaseId/$action", agentStoreJson.encodeToString(JsonObject.serializer(), forwardedBody), idempotencyKey)
        }
    }
    get("/support-escalations") {
        call.response.header(HttpHeaders.CacheControl, "no-store")
        // Called without mutating, so a read needs no customer portal origin. The relayed JSON is
        // not reshaped.
        val caller = call.requireVerifiedStoreCaller(coordinator) ?: return@get
        call.forwardAndRespondStoreJson(coordinator, caller, AgentStoreProxyMethod.GET, "/tenants/${caller.workspace.tenantId}/agent-store/support-escalations")
    }
    post("/support-escalations") {
        call.response.header(HttpHeaders.CacheControl, "no-store")
        val caller = call.requireVerifiedStoreCaller(coordinator, true) ?: return@post
        // A non-empty JSON object body is required; an array or scalar body fails decoding and
        // gets 400.
        val bodyObj = call.receiveJsonBodyOrNull<JsonObject>() ?: return@post
        val idempotencyKey = bodyObj.optString("idempotencyKey") ?: call.agentStoreIdempotencyKey()
        val forwardedBody =
            buildJsonObject {
                bodyObj.forEach { (key, value) -> put(key, value) }
                put("idempotencyKey", idempotencyKey)
            }
        call.forwardAndRespondStoreJson(coordinator, caller, AgentStoreProxyMethod.POST, "/tenants/${caller.workspace.tenantId}/agent-store/support-escalations", agentStoreJson.encodeToString(forwardedBody), idempotencyKey)
    }
}

/**
 * Forwards one store request and relays the result. Transport and allowlist failures keep their
 * own status, and non-2xx upstream replies go through parseControlPlaneError. A 2xx body is only
 * checked to be valid JSON and is passed on unchanged with the upstream status.
 */
internal suspend fun ApplicationCall.forwardAndRespondStoreJson(
    coordinator: AccountAuthCoordinator,
    caller: VerifiedStoreCallerContext,
    method: AgentStoreProxyMethod,
    controlPlanePath: String,
    canonicalJsonBody: String? = null,
    idempotencyKey: String? = null
) {
    val hostedCaller = caller.hostedCaller
    // The correlation id is read again from the request header, so it matches the one used during
    // caller verification.
    val correlationId = agentStoreCorrelationId()
    when (
        val upstream = coordinator.forwardAgentStoreControlPlaneRequest(
            method = method,
            controlPlanePath = controlPlanePath,
            canonicalJsonBody = canonicalJsonBody,
            hostedCaller = hostedCaller,
            correlationId = correlationId,
            idempotencyKey = idempotencyKey
        )
    ) {
        is AccountAuthControlPlaneResult.Failure -> {
            // The status is set on the response first, and respond then sends the body with that
            // status.
            response.status(HttpStatusCode.fromValue(upstream.status))
            respond(ErrorResponse(upstream.code, upstream.message))
        }

        is AccountAuthControlPlaneResult.Success -> {
            if (upstream.value.status !in 200..299) {
                val failure = parseControlPlaneError(upstream.value)
                response.status(HttpStatusCode.fromValue(failure.status))
                respond(ErrorResponse(failure.code, failure.message))
                return
            }

            // Any parse failure, including an empty body on a 2xx reply, becomes 502.
            val payload = runCatching { agentStoreJson.parseToJsonElement(upstream.value.body) }.getOrNull()
            if (payload == null) {
                response.status(HttpStatusCode.BadGateway)
                respond(
                    ErrorResponse(
                        code = "CONTROL_PLANE_UNSAFE_RESPONSE",
                        message = "Control Plane returned an invalid JSON payload"
                    )
                )
                return
            }

            // Echoes the upstream 2xx status, for example 201 on creation.
            response.status(HttpStatusCode.fromValue(upstream.value.status))
            respond(payload)
        }
    }
}

/**
 * Merges every device platform hint into one resolution. Values from the two device-platform
 * headers, each devicePlatform query parameter and the body are split on commas, trimmed and
 * uppercased, and blanks are dropped. Example: a header value "web, ios_app_store" gives WEB and
 * IOS_APP_STORE. hasIos and hasNonMobile are then true, so hasMobileConflict is true and the
 * platform is IOS_APP_STORE.
 */
internal fun resolveStoreDevicePlatform(
    call: ApplicationCall,
    bodyDevicePlatform: String? = null
): StoreDevicePlatformResolution {
    val platforms = buildList {
        addAll(call.request.headers.getAll("X-Colter-Device-Platform").orEmpty())
        addAll(call.request.headers.getAll("X-Device-Platform").orEmpty())
        addAll(call.request.queryParameters.getAll("devicePlatform").orEmpty())
        if (bodyDevicePlatform != null) {
            add(bodyDevicePlatform)
        }
    }
        .flatMap { platform -> platform.split(',') }
        .map { platform -> platform.trim().uppercase() }
        .filter { platform -> platform.isNotBlank() }

    // Matching is by prefix, so IOS, IOS_APP_STORE and any other value starting with IOS all count
    // as iOS.
    val hasIos = platforms.any { platform -> platform.startsWith("IOS") }
    val hasAndroid = platforms.any { platform -> platform.startsWith("ANDROID") }
    val hasNonMobile = platforms.any { platform ->
        !platform.startsWith("IOS") && !platform.startsWith("ANDROID")
    }
    // Any mobile value combined with any other value, such as WEB or DESKTOP, is a conflict.
    val hasMobileConflict = (hasIos || hasAndroid) && hasNonMobile
    // Set when both mobile families appear together. Callers check this before hasMobileConflict.
    val hasCrossMobileConflict = hasIos && hasAndroid
    // iOS wins over Android, and any mobile platform wins over other reported values.
    val sanitizedPlatform = when {
        // The first matching value in source order wins: headers before the query parameter, and
        // the query parameter before the body. With no values at all, the platform is null.
        hasIos -> platforms.first { platform -> platform.startsWith("IOS") }
        hasAndroid -> platforms.first { platform -> platform.startsWith("ANDROID") }
        else -> platforms.firstOrNull()
    }

    // The arguments are positional, so their order must stay in step with the
    // StoreDevicePlatformResolution constructor.
    return StoreDevicePlatformResolution(
        sanitizedPlatform,
        hasIos,
        hasAndroid,
        hasMobileConflict,
        hasCrossMobileConflict
    )
}

/**
 * Maps a billing model or cycle to the default merchant channel. The one-time values give the
 * order channel; every other value, including null and unknown ones, gives the subscription
 * channel. Example: " one_off " trims and uppercases to ONE_OFF and gives the order channel, while
 * "WEEKLY" gives the subscription channel.
 */
private fun defaultRevolutChannelForBilling(billingModelOrCycle: String?): String {
    return when (billingModelOrCycle?.trim()?.uppercase()) {
        "ONE_TIME", "ONE_OFF" -> "REVOLUT_MERCHANT_ORDER"
        "MONTHLY_SUBSCRIPTION", "MONTHLY", "ANNUAL_SUBSCRIPTION", "ANNUAL", "YEARLY", "MONTH" -> "REVOLUT_MERCHANT_SUBSCRIPTION"
        else -> "REVOLUT_MERCHANT_SUBSCRIPTION"
    }
}

// Checks the requested payment channel against the device platform and receipt details,
// then picks the channel to use.
internal fun validateAndResolveStorePaymentChannel(
    platformRes: StoreDevicePlatformResolution,
    rawPaymentChannel: String?,
    isFreeOffer: Boolean,
    verificationReceiptId: String?,
    billingModelOrCycle: String?
): StorePaymentChannelValidationResult {
    // A blank channel counts as no channel. Whether the channel is absent later decides between
    // FREE_ACTIVATION, a mobile 403 and the billing default.
    val channel = rawPaymentChannel?.trim()?.uppercase()?.takeIf { it.isNotBlank() }

    // Conflicting iOS and Android hints always fail. An explicit non-native channel gets 403; a
    // native channel or no channel gets 422.
    if (platformRes.hasCrossMobileConflict) {
        val isNativeChannel = channel in setOf(
            "NATIVE_APPLE_APP_STORE_RECEIPT",
            "NATIVE_GOOGLE_PLAY_RECEIPT"
        )
        if (!isNativeChannel && channel != null) {
            return StorePaymentChannelValidationResult(
                errorStatus = HttpStatusCode.Forbidden,
                errorResponse = ErrorResponse(
                    code = "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED",
                    message = "Apple App Store and Google Play digital-goods rules prohibit external Revolut checkout on mobile storefronts."
                )
            )
        }
        return StorePaymentChannelValidationResult(
            errorStatus = HttpStatusCode.UnprocessableEntity,
            errorResponse = ErrorResponse(
                code = "INVALID_NATIVE_STORE_RECEIPT_PLATFORM",
                message = "Conflicting iOS and Android devicePlatform values were supplied across headers, query parameters, and request body."
            )
        )
    }

    // A mobile hint mixed with a non-mobile one fails with 403 whatever the channel. Adding a
    // non-mobile hint therefore never reaches the non-mobile branch below.
    if (platformRes.hasMobileConflict) {
        return StorePaymentChannelValidationResult(
            errorStatus = HttpStatusCode.Forbidden,
            errorResponse = ErrorResponse(
                code = "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED",
                message = "Apple App Store and Google Play digital-goods rules prohibit overriding a mobile storefront devicePlatform with a web or desktop platform."
            )
        )
    }

    // Only one branch applies. Both conflicts have already returned above, so at most one of isIos
    // and isAndroid can still be true.
    return when {
        platformRes.isIos -> {
            // A receipt for the other store is a platform error (422), checked before the
            // free-offer rule.
            if (channel == "NATIVE_GOOGLE_PLAY_RECEIPT") {
                return StorePaymentChannelValidationResult(
                    errorStatus = HttpStatusCode.UnprocessableEntity,
                    errorResponse = ErrorResponse(
                        code = "INVALID_NATIVE_STORE_RECEIPT_PLATFORM",
                        message = "NATIVE_GOOGLE_PLAY_RECEIPT requires an Android devicePlatform (ANDROID or ANDROID_PLAY_STORE)."
                    )
                )
            }
            // On iOS, a free offer with no channel or a free channel is activated for free. A paid
            // offer with a free channel falls through to the 403 below.
            if (isFreeOffer && (channel == null || channel == "FREE" || channel == "FREE_ACTIVATION")) {
                return StorePaymentChannelValidationResult("FREE_ACTIVATION")
            }
            // The native receipt is the only paid channel on iOS. A paid purchase needs a
            // non-blank receipt id, or it gets 422.
            if (channel == "NATIVE_APPLE_APP_STORE_RECEIPT") {
                if (!isFreeOffer && verificationReceiptId.isNullOrBlank()) {
                    return StorePaymentChannelValidationResult(
                        errorStatus = HttpStatusCode.UnprocessableEntity,
                        errorResponse = ErrorResponse(
                            code = "NATIVE_RECEIPT_VERIFICATION_REQUIRED",
                            message = "Paid native Apple App Store purchases require a non-blank verificationReceiptId."
                        )
                    )
                }
                StorePaymentChannelValidationResult("NATIVE_APPLE_APP_STORE_RECEIPT")
            } else {
                // Everything else on iOS is refused with 403, including a null channel on a paid
                // offer. Example: iOS, paid, no channel: the offer is not free and the channel is
                // not native, so 403.
                StorePaymentChannelValidationResult(
                    errorStatus = HttpStatusCode.Forbidden,
                    errorResponse = ErrorResponse(
                        code = "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED",
                        message = "Apple App Store and Google Play digital-goods rules prohibit external Revolut checkout on mobile storefronts."
                    )
                )
            }
        }

        // Same rules as iOS, with the Google Play receipt as the only native paid channel.
        platformRes.isAndroid -> {
            if (channel == "NATIVE_APPLE_APP_STORE_RECEIPT") {
                return StorePaymentChannelValidationResult(
                    errorStatus = HttpStatusCode.UnprocessableEntity,
                    errorResponse = ErrorResponse(
                        code = "INVALID_NATIVE_STORE_RECEIPT_PLATFORM",
                        message = "NATIVE_APPLE_APP_STORE_RECEIPT requires an iOS devicePlatform (IOS or IOS_APP_STORE)."
                    )
                )
            }
            if (isFreeOffer && (channel == null || channel == "FREE" || channel == "FREE_ACTIVATION")) {
                return StorePaymentChannelValidationResult("FREE_ACTIVATION")
            }
            if (channel == "NATIVE_GOOGLE_PLAY_RECEIPT") {
                if (!isFreeOffer && verificationReceiptId.isNullOrBlank()) {
                    return StorePaymentChannelValidationResult(
                        errorStatus = HttpStatusCode.UnprocessableEntity,
                        errorResponse = ErrorResponse(
                            code = "NATIVE_RECEIPT_VERIFICATION_REQUIRED",
                            message = "Paid native Google Play purchases require a non-blank verificationReceiptId."
                        )
                    )
                }
                StorePaymentChannelValidationResult("NATIVE_GOOGLE_PLAY_RECEIPT")
            } else {
                StorePaymentChannelValidationResult(
                    errorStatus = HttpStatusCode.Forbidden,
                    errorResponse = ErrorResponse(
                        code = "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED",
                        message = "Apple App Store and Google Play digital-goods rules prohibit external Revolut checkout on mobile storefronts."
                    )
                )
            }
        }

        else -> {
            // Non-mobile or unknown platforms, including no platform at all, may not claim either
            // native receipt channel.
            if (channel == "NATIVE_APPLE_APP_STORE_RECEIPT") {
                return StorePaymentChannelValidationResult(
                    errorStatus = HttpStatusCode.UnprocessableEntity,
                    errorResponse = ErrorResponse(
                        code = "INVALID_NATIVE_STORE_RECEIPT_PLATFORM",
                        message = "NATIVE_APPLE_APP_STORE_RECEIPT requires an iOS devicePlatform (IOS or IOS_APP_STORE)."
                    )
                )
            }
            if (channel == "NATIVE_GOOGLE_PLAY_RECEIPT") {
                return StorePaymentChannelValidationResult(
                    errorStatus = HttpStatusCode.UnprocessableEntity,
                    errorResponse = ErrorResponse(
                        code = "INVALID_NATIVE_STORE_RECEIPT_PLATFORM",
                        message = "NATIVE_GOOGLE_PLAY_RECEIPT requires an Android devicePlatform (ANDROID or ANDROID_PLAY_STORE)."
                    )
                )
            }

            // Reject explicit attempts to select FREE/FREE_ACTIVATION channels for paid products
            if (!isFreeOffer && (channel == "FREE" || channel == "FREE_ACTIVATION")) {
                return StorePaymentChannelValidationResult(
                    errorStatus = HttpStatusCode.UnprocessableEntity,
                    errorResponse = ErrorResponse(
                        code = "INVALID_PAYMENT_CHANNEL",
                        message = "FREE_ACTIVATION is only permitted for free marketplace offers."
                    )
                )
            }

            // Checked in order: a free offer without a paid channel gets FREE_ACTIVATION, and any
            // other explicit channel except the one alias value tested here is passed through as
            // given. Otherwise the billing default applies. Example: paid, channel null, billing
            // ANNUAL gives the subscription channel, while channel CARD passes through as CARD.
            val resolved = when {
                isFreeOffer && (channel == null || channel == "FREE" || channel == "FREE_ACTIVATION") -> "FREE_ACTIVATION"
                channel != null && channel != "REVOLUT" -> channel
                else -> defaultRevolutChannelForBilling(billingModelOrCycle)
            }
            StorePaymentChannelValidationResult(resolved)
        }
    }
}

// Fetches the agent store catalogue from the control plane, enriches it for the caller's
// surface and responds with the catalogue or with the control plane error.
private suspend fun ApplicationCall.respondEnrichedAgentStoreCatalogue(
    coordinator: AccountAuthCoordinator,
    controlPlaneSuffix: String,
    executiveServiceProvider: () -> ExecutiveService?,
    agentServiceProvider: () -> AgentService?,
    modelRoutingService: ModelRoutingService,
    commerciallyActivatedProductIds: Set<String>?,
) {
    // Set before verification, so error replies from requireVerifiedStoreCaller are not cached
    // either.
    response.header(HttpHeaders.CacheControl, "no-store")
    val caller = requireVerifiedStoreCaller(coordinator) ?: return
    // The surface is taken from devicePlatform, then surface, defaulting to PORTAL_WEB. It is only
    // echoed in the response and does not filter the products.
    val requestedSurface = (
        request.queryParameters["devicePlatform"]
            ?: request.queryParameters["surface"]
            ?: "PORTAL_WEB"
        ).trim().uppercase(Locale.ROOT)
    // controlPlaneSuffix is products or discoverable, so both routes reach the control plane under
    // the verified tenant and share the same enrichment.
    val controlPlane = coordinator.forwardAgentStoreControlPlaneRequest(
        method = AgentStoreProxyMethod.GET,
        controlPlanePath = "/tenants/${caller.workspace.tenantId}/agent-store/$controlPlaneSuffix",
        hostedCaller = caller.hostedCaller,
        correlationId = agentStoreCorrelationId(),
    )
    when (controlPlane) {
        is AccountAuthControlPlaneResult.Failure -> {
            response.status(HttpStatusCode.fromValue(controlPlane.status))
            respond(ErrorResponse(code = controlPlane.code, message = controlPlane.message))
            return
        }
        is AccountAuthControlPlaneResult.Success -> {
            val responseResult = controlPlane.value
            if (responseResult.status !in 200..299) {
                val failure = parseControlPlaneError(responseResult)
                response.status(HttpStatusCode.fromValue(failure.status))
                respond(ErrorResponse(code = failure.code, message = failure.message))
                return
            }
            // The service providers are called per request, so a service that becomes available
            // after startup is used.
            val enriched = buildEnrichedCatalogueResponse(
                rawBody = responseResult.body,
                caller = caller,
                requestedSurface = requestedSurface,
                executiveService = executiveServiceProvider(),
                agentService = agentServiceProvider(),
                modelRoutingService = modelRoutingService,
                commerciallyActivatedProductIds = commerciallyActivatedProductIds,
            )
            // Null covers an unparsable body, a body naming another tenant, and any single product
            // that fails parseAndEnrichStoreProduct.
            if (enriched == null) {
                response.status(HttpStatusCode.BadGateway)
                respond(
                    ErrorResponse(
                        code = "CONTROL_PLANE_UNSAFE_RESPONSE",
                        message = "Control Plane returned an unsafe agent store catalogue",
                    ),
                )
                return
            }
            response.status(HttpStatusCode.OK)
            respond(enriched)
            return
        }
    }
}

// Resolves and verifies the caller of an agent store request. Tenant identifiers from the path,
// query and headers are validated and must agree; the caller is then resolved through the local
// or hosted auth path. On any failure an error response is sent and null is returned.
internal suspend fun ApplicationCall.requireVerifiedStoreCaller(
  coordinator: AccountAuthCoordinator,
  mutating: Boolean = false,
): VerifiedStoreCallerContext? {
  // A blank path segment counts as absent.
  val pathTenantId = parameters["tenantId"]?.trim()?.takeIf { it.isNotEmpty() }
  // The first present source wins, in this order: tenantId query, workspaceId query,
  // X-Workspace-Id, X-Tenant-Id. Trimming happens after the choice, so a tenantId query parameter
  // that is present but blank hides a later header, and the result is null.
  val queryOrHeaderWorkspaceId = (
    request.queryParameters["tenantId"]
      ?: request.queryParameters["workspaceId"]
      ?: request.headers["X-Workspace-Id"]
      ?: request.headers["X-Tenant-Id"]
    )?.trim()?.takeIf { it.isNotEmpty() }

  // Each identifier is validated before the comparison, so an unsafe value gets 400 rather than a
  // mismatch 403.
  if (pathTenantId != null && !AgentStoreControlPlaneAllowlist.isSafeSegment(pathTenantId)) {
    respond(
      HttpStatusCode.BadRequest,
      ErrorResponse("VALIDATION_ERROR", "Invalid tenantId path parameter"),
    )
    return null
  }
  if (queryOrHeaderWorkspaceId != null && !AgentStoreControlPlaneAllowlist.isSafeSegment(queryOrHeaderWorkspaceId)) {
    respond(
      HttpStatusCode.BadRequest,
      ErrorResponse("VALIDATION_ERROR", "Invalid workspace or tenant identifier"),
    )
    return null
  }
  // If both are present but different, the result is 403. When they agree, or only one is present,
  // that value becomes the requested tenant.
  if (pathTenantId != null && queryOrHeaderWorkspaceId != null && pathTenantId != queryOrHeaderWorkspaceId) {
    respond(
      HttpStatusCode.Forbidden,
      ErrorResponse(
        code = "WORKSPACE_MISMATCH",
        message = "Path tenantId $pathTenantId conflicts with requested workspace header/query $queryOrHeaderWorkspaceId",
      ),
    )
    return null
  }
  val requestedTenantId = pathTenantId ?: queryOrHeaderWorkspaceId

  // Outside hosted mode, a request without both a human principal and a bearer header goes through
  // the local stored session. With both, the hosted path runs in either mode; in hosted mode,
  // anything less is 401. Example: hosted mode with a bearer header but no principal gives 401.
  val hostedMode = coordinator.hostedMode()
  val human = securityPrincipal()?.human
  val authHeader = request.headers[HttpHeaders.Authorization]?.trim()
  // The scheme match ignores case, so BEARER and bearer both count.
  val hasBearer = authHeader?.startsWith("Bearer ", ignoreCase = true) == true
  val resolved = when {
    !hostedMode && (human == null || !hasBearer) -> {
      // Outside hosted mode, a caller without both a human principal and a bearer token
      // is resolved through the local caller context.
      coordinator.resolveVerifiedLocalCallerContext(requestedTenantId)
    }
    human != null && hasBearer -> {
      // The portal config is resolved from the environment on each call. When it resolves to null,
      // the origin check below is skipped.
      val portalAuthConfig = coordinator.resolvePortalAuthConfig(
        config = CustomerPortalAuthConfig.fromEnv(),
        hostedMode = hostedMode,
        dedicatedEnvConfigured = CustomerPortalAuthConfig.hasDedicatedPortalEnv(),
      )
      // On the hosted path, writes need an allowed customer portal origin; reads do not.
      if (mutating && portalAuthConfig != null && !hasCustomerPortalOrigin(this)) {
        respond(
          HttpStatusCode.Forbidden,
          ErrorResponse(
            code = "ORIGIN_REJECTED",
            message = "Agent store write requests require an allowed customer portal origin",
          ),
        )
        return null
      }
      // hasBearer is only true for a non-null header, which the non-null assertion relies on.
      coordinator.resolveVerifiedHostedCallerContext(
        hostedCaller = HostedStoreCaller(principal = human, authorizationHeader = authHeader!!),
        requestedTenantId = requestedTenantId,
        correlationId = agentStoreCorrelationId(),
      )
    }
    else -> {
      respond(
        HttpStatusCode.Unauthorized,
        ErrorResponse("UNAUTHENTICATED", "An authenticated customer session is required"),
      )
      return null
    }
  }

  // Any resolution failure is answered with its own status and code, and null tells the route to
  // stop.
  return when (resolved) {
    is AccountAuthControlPlaneResult.Failure -> {
      respond(HttpStatusCode.fromValue(resolved.status), ErrorResponse(resolved.code, resolved.message))
      null
    }
    is AccountAuthControlPlaneResult.Success -> resolved.value
  }
}

// Resolves the verified caller context for a local store request, checking the active workspace
// and any requested tenant.
internal suspend fun AccountAuthCoordinator.resolveVerifiedLocalCallerContext(
    requestedTenantId: String? = null,
): AccountAuthControlPlaneResult<VerifiedStoreCallerContext> {
    // Only a CONTROL_PLANE_RESPONSE_INVALID failure from workspace() gets a second attempt; any
    // other failure is returned as is.
    val workspace = when (val workspaceResult = this.workspace()) {
        is AccountAuthControlPlaneResult.Failure -> {
            if (workspaceResult.code == "CONTROL_PLANE_RESPONSE_INVALID") {
                // Fall back to reading the workspace directly from the control plane.
                val workspaceResponse = executeLocalControlPlaneWithStoredSession(
                    AgentStoreProxyMethod.GET,
                    "/account/workspace",
                    null,
                    null,
                    null,
                )

                // The fallback response must be 2xx and parse through parseWorkspaceJson. If it
                // does not, the original workspace failure is returned, not the fallback's.
                val parsedWorkspace = when (workspaceResponse) {
                    is AccountAuthControlPlaneResult.Failure -> null
                    is AccountAuthControlPlaneResult.Success -> {
                        if (workspaceResponse.value.status in 200..299) {
                            parseWorkspaceJson(workspaceResponse.value.body)
                        } else {
                            null
                        }
                    }
                }

                parsedWorkspace ?: return workspaceResult
            } else {
                return workspaceResult
            }
        }

        is AccountAuthControlPlaneResult.Success -> workspaceResult.value
    }

    // The account id comes from the signed-in status, or else from the stored session read by
    // reflection. With neither, the result is 401.
    val signedInStatus = this.status() as? AccountAuthStatus.SignedIn
    val accountId = signedInStatus?.accountId
        ?: readLocalStoredAccountId()
        ?: return AccountAuthControlPlaneResult.Failure(
            status = 401,
            code = "UNAUTHENTICATED",
            message = "An established Brindle account session is required",
        )

    // An absent tenant, or the active one, keeps the active workspace. Any other tenant is fetched
    // and must resolve as an organisation the caller belongs to.
    val resolvedWorkspace = if (requestedTenantId.isNullOrBlank() || requestedTenantId == workspace.tenantId) {
        workspace
    } else {
        val organisationWorkspaceResult = executeLocalControlPlaneWithStoredSession(
            AgentStoreProxyMethod.GET,
            "/tenants/${requestedTenantId}",
            null,
            null,
            null,
        )
        if (organisationWorkspaceResult is AccountAuthControlPlaneResult.Failure) {
            return organisationWorkspaceResult
        }
        val response = (organisationWorkspaceResult as AccountAuthControlPlaneResult.Success).value
        // A missing tenant is reported as a 403 mismatch, the same answer as for a tenant the
        // caller cannot use.
        if (response.status == 404) {
            return AccountAuthControlPlaneResult.Failure(
                status = 403,
                code = "WORKSPACE_MISMATCH",
                message = "Requested workspace $requestedTenantId does not match the active verified workspace ${workspace.tenantId}",
            )
        }
        if (response.status !in 200..299) {
            return parseControlPlaneError(response)
        }

        // Membership, role, tenant type and ACTIVE status are all checked by
        // resolveOrganisationWorkspaceFromTenantPayload, using the local account id.
        when (val resolution = resolveOrganisationWorkspaceFromTenantPayload(
            rawBody = response.body,
            expectedTenantId = requestedTenantId,
            callerAccountId = accountId,
        )) {
            is AccountAuthControlPlaneResult.Failure -> return resolution
            is AccountAuthControlPlaneResult.Success -> resolution.value
        }
    }

    // Applies to the active workspace as well as to a requested organisation; the comparison
    // ignores case.
    if (!resolvedWorkspace.status.equals("ACTIVE", ignoreCase = true)) {
        return AccountAuthControlPlaneResult.Failure(
            status = 403,
            code = "WORKSPACE_NOT_ACTIVE",
            message = "Active workspace ${resolvedWorkspace.tenantId} is not in ACTIVE status",
        )
    }
    // Only the organisation and individual spellings known to parseWorkspaceCustomerType are
    // accepted.
    val customerType = parseWorkspaceCustomerType(resolvedWorkspace.tenantType)
        ?: return AccountAuthControlPlaneResult.Failure(
            status = 403,
            code = "UNSUPPORTED_CUSTOMER_ACCOUNT_TYPE",
            message = "Workspace tenant type ${resolvedWorkspace.tenantType} is not supported for the BRINDLE Agent Store",
        )

    // hostedCaller is null on the local path, which later makes
    // forwardAgentStoreControlPlaneRequest use the stored local session.
    return AccountAuthControlPlaneResult.Success(
        VerifiedStoreCallerContext(
            accountId,
            resolvedWorkspace,
            customerType,
            null,
        ),
    )
}

// Resolves the caller's workspace, checks the requested tenant against it, and builds the verified
// store caller context.
internal suspend fun AccountAuthCoordinator.resolveVerifiedHostedCallerContext(
    hostedCaller: HostedStoreCaller,
    requestedTenantId: String? = null,
    correlationId: String? = null
): AccountAuthControlPlaneResult<VerifiedStoreCallerContext> {
    // Resolve the active workspace from Control Plane.
    val activeWorkspaceResult = forwardHostedAccountRequest(
        method = AssessmentPortalProxyMethod.GET,
        controlPlanePath = "/account/workspace",
        principal = hostedCaller.principal,
        authorizationHeader = hostedCaller.authorizationHeader,
        correlationId = correlationId
    )
    // Each control-plane step returns its failure at once. A reply with a non-2xx status is turned
    // into a failure by parseControlPlaneError.
    if (activeWorkspaceResult is AccountAuthControlPlaneResult.Failure) return activeWorkspaceResult
    val activeWorkspaceResponse = (activeWorkspaceResult as AccountAuthControlPlaneResult.Success).value
    if (activeWorkspaceResponse.status !in 200..299) {
        return parseControlPlaneError(activeWorkspaceResponse)
    }

    // The active workspace must parse with tenantType, tenantId, name and status; otherwise the
    // caller is rejected with 502.
    val personalWorkspace = parseWorkspaceJson(activeWorkspaceResponse.body)
        ?: return AccountAuthControlPlaneResult.Failure(
            502,
            "CONTROL_PLANE_UNSAFE_RESPONSE",
            "Control Plane returned an invalid active workspace payload"
        )

    // Preliminary anchor account ID: the platform-scoped anchor, falling back to the
    // request principal's userId.
    val preliminaryAnchorAccountId = readHostedAnchorAccountId(hostedCaller, "__platform__")
        ?: hostedCaller.principal.userId

    // If a specific tenant is requested, use it; otherwise use the personal workspace.
    val effectiveWorkspace = if (requestedTenantId.isNullOrBlank() ||
        requestedTenantId == personalWorkspace.tenantId
    ) {
        // Caller is targeting their personal workspace — validate it still exists via Control Plane.
        val validationResult = forwardHostedAccountRequest(
            method = AssessmentPortalProxyMethod.GET,
            controlPlanePath = "/tenants/${personalWorkspace.tenantId}",
            principal = hostedCaller.principal,
            authorizationHeader = hostedCaller.authorizationHeader,
            correlationId = correlationId
        )
        // Even the personal workspace is fetched again by tenant id. A tenant the control plane no
        // longer returns fails here instead of being used from the workspace reply.
        if (validationResult is AccountAuthControlPlaneResult.Failure) return validationResult
        val validationResponse = (validationResult as AccountAuthControlPlaneResult.Success).value
        if (validationResponse.status !in 200..299) {
            return parseControlPlaneError(validationResponse)
        }
        personalWorkspace
    } else {
        // Requested a specific org workspace — verify membership and resolve it.
        // First confirm the tenant exists.
        val tenantResult = forwardHostedAccountRequest(
            method = AssessmentPortalProxyMethod.GET,
            controlPlanePath = "/tenants/$requestedTenantId",
            principal = hostedCaller.principal,
            authorizationHeader = hostedCaller.authorizationHeader,
            correlationId = correlationId
        )
        // A 404, whether from a transport failure or from the reply status, is turned into the
        // same 403 mismatch. Other failures pass through.
        if (tenantResult is AccountAuthControlPlaneResult.Failure) {
            if (tenantResult.status == 404) {
                return AccountAuthControlPlaneResult.Failure(
                    403,
                    "WORKSPACE_MISMATCH",
                    "Requested workspace $requestedTenantId does not match the active verified workspace ${personalWorkspace.tenantId}"
                )
            }
            return tenantResult
        }
        val tenantResponse = (tenantResult as AccountAuthControlPlaneResult.Success).value
        if (tenantResponse.status == 404) {
            return AccountAuthControlPlaneResult.Failure(
                403,
                "WORKSPACE_MISMATCH",
                "Requested workspace $requestedTenantId does not match the active verified workspace ${personalWorkspace.tenantId}"
            )
        }
        if (tenantResponse.status !in 200..299) {
            return parseControlPlaneError(tenantResponse)
        }

        // Anchor account ID for the membership check, falling back to the preliminary anchor.
        val anchorAccountIdForMembership = readHostedAnchorAccountId(hostedCaller, requestedTenantId)
            ?: preliminaryAnchorAccountId
        // Membership is matched against the tenant-scoped anchor account when one exists.
        // Otherwise the preliminary account is used, which itself falls back to the principal's
        // userId.
        val orgWorkspace = resolveOrganisationWorkspaceFromTenantPayload(
            tenantResponse.body,
            requestedTenantId,
            anchorAccountIdForMembership
        )
        when (orgWorkspace) {
            is AccountAuthControlPlaneResult.Failure -> return orgWorkspace
            is AccountAuthControlPlaneResult.Success -> orgWorkspace.value
        }
    }

    // Checked after either branch, so a personal workspace that is not ACTIVE is refused too.
    if (!effectiveWorkspace.status.equals("ACTIVE", ignoreCase = true)) {
        return AccountAuthControlPlaneResult.Failure(
            403,
            "WORKSPACE_NOT_ACTIVE",
            "Active workspace ${effectiveWorkspace.tenantId} is not in ACTIVE status"
        )
    }

    val workspaceCustomerType = parseWorkspaceCustomerType(effectiveWorkspace.tenantType)
        ?: return AccountAuthControlPlaneResult.Failure(
            403,
            "UNSUPPORTED_CUSTOMER_ACCOUNT_TYPE",
            "Workspace tenant type ${effectiveWorkspace.tenantType} is not supported for the VANTIX Agent Store"
        )

    // Account ID for the verified workspace, falling back to the preliminary anchor.
    val verifiedAccountId = readHostedAnchorAccountId(hostedCaller, effectiveWorkspace.tenantId)
        ?: preliminaryAnchorAccountId

    // The account id is looked up from the effective tenant's anchor, falling back to the platform
    // anchor and then to the principal's userId.
    return AccountAuthControlPlaneResult.Success(
        VerifiedStoreCallerContext(
            accountId = verifiedAccountId,
            workspace = effectiveWorkspace,
            workspaceType = workspaceCustomerType,
            hostedCaller = hostedCaller
        )
    )
}

/**
 * Sends one store request to the control plane. The allowlist and body checks come first, so a
 * disallowed or bodiless write never touches the network. Then the account layer gets the first
 * try, and a direct request with session anchor headers is the fallback.
 */
internal suspend fun AccountAuthCoordinator.forwardAgentStoreControlPlaneRequest(
    method: AgentStoreProxyMethod,
    controlPlanePath: String,
    canonicalJsonBody: String? = null,
    hostedCaller: HostedStoreCaller? = null,
    correlationId: String? = null,
    idempotencyKey: String? = null
): AccountAuthControlPlaneResult<HttpResponseResult> {
    // A route outside the allowlist is refused with 404 before any endpoint, session or executor
    // lookup.
    if (!AgentStoreControlPlaneAllowlist.allows(method, controlPlanePath)) {
        return AccountAuthControlPlaneResult.Failure(
            status = 404,
            code = "AGENT_STORE_ROUTE_NOT_ALLOWED",
            message = "The requested COLTER Agent Store Control Plane route is not allowed"
        )
    }
    // POST and PUT need a body; GET and DELETE ignore canonicalJsonBody.
    if ((method == AgentStoreProxyMethod.POST || method == AgentStoreProxyMethod.PUT) && canonicalJsonBody == null) {
        return AccountAuthControlPlaneResult.Failure(
            status = 400,
            code = "VALIDATION_ERROR",
            message = "Agent store write requests require a JSON body"
        )
    }

    // DELETE has no account-layer method, so it always goes straight to the direct request.
    val assessmentMethod = when (method) {
        AgentStoreProxyMethod.GET -> AssessmentPortalProxyMethod.GET
        AgentStoreProxyMethod.POST -> AssessmentPortalProxyMethod.POST
        AgentStoreProxyMethod.PUT -> AssessmentPortalProxyMethod.PUT
        AgentStoreProxyMethod.DELETE -> null
    }

    // Try the account layer first; routes it does not own fall through to the direct store request.
    if (hostedCaller != null) {
        if (assessmentMethod != null) {
            val accountResult = forwardHostedAccountRequest(
                method = assessmentMethod,
                controlPlanePath = controlPlanePath,
                principal = hostedCaller.principal,
                authorizationHeader = hostedCaller.authorizationHeader,
                canonicalJsonBody = canonicalJsonBody,
                correlationId = correlationId,
                idempotencyKey = idempotencyKey
            )
            // Only ACCOUNT_ROUTE_NOT_ALLOWED falls through to the direct request. Any success, or
            // any other failure from the account layer, is final.
            if (accountResult !is AccountAuthControlPlaneResult.Failure || accountResult.code != "ACCOUNT_ROUTE_NOT_ALLOWED") {
                return accountResult
            }
        }
        // The direct hosted request needs an ACTIVE session anchor and forwards the caller's own
        // Authorization header.
        return executeHostedControlPlaneWithEstablishedAnchor(
            method = method,
            controlPlanePath = controlPlanePath,
            hostedCaller = hostedCaller,
            canonicalJsonBody = canonicalJsonBody,
            correlationId = correlationId,
            idempotencyKey = idempotencyKey
        )
    }

    if (assessmentMethod != null) {
        val accountResult = forwardLocalAccountRequest(
            method = assessmentMethod,
            controlPlanePath = controlPlanePath,
            canonicalJsonBody = canonicalJsonBody,
            correlationId = correlationId,
            idempotencyKey = idempotencyKey
        )
        if (accountResult !is AccountAuthControlPlaneResult.Failure || accountResult.code != "ACCOUNT_ROUTE_NOT_ALLOWED") {
            return accountResult
        }
    }
    // The local direct request authenticates with headers from the stored session.
    return executeLocalControlPlaneWithStoredSession(
        method = method,
        controlPlanePath = controlPlanePath,
        canonicalJsonBody = canonicalJsonBody,
        correlationId = correlationId,
        idempotencyKey = idempotencyKey
    )
}

/**
 * Calls the control plane directly with the stored local session. The endpoint, anchor headers and
 * executor are each read from the coordinator. A missing endpoint or executor gives 503; a missing
 * session gives 401.
 */
private suspend fun AccountAuthCoordinator.executeLocalControlPlaneWithStoredSession(
    method: AgentStoreProxyMethod,
    controlPlanePath: String,
    canonicalJsonBody: String?,
    correlationId: String?,
    idempotencyKey: String?
): AccountAuthControlPlaneResult<HttpResponseResult> {
    val endpoint = resolveTrustedControlPlaneEndpoint(
        controlPlanePath = controlPlanePath
    ) ?: return AccountAuthControlPlaneResult.Failure(
        status = 503,
        code = "CONTROL_PLANE_UNAVAILABLE",
        message = "The control-plane endpoint is unavailable"
    )
    val anchorHeaders = readLocalStoredAnchorHeaders()
        ?: return AccountAuthControlPlaneResult.Failure(
            status = 401,
            code = "UNAUTHENTICATED",
            message = "An established Colter account is required"
        )
    val executor = readCoordinatorHttpExecutor()
        ?: return AccountAuthControlPlaneResult.Failure(
            status = 503,
            code = "CONTROL_PLANE_UNAVAILABLE",
            message = "The control-plane HTTP executor is unavailable"
        )
    // Anchor headers go in first, so a correlation or idempotency header with the same name
    // replaces the stored one.
    val headers = buildMap {
        putAll(anchorHeaders)
        if (correlationId != null) {
            put("X-Correlation-Id", correlationId)
        }
        if (idempotencyKey != null) {
            put("Idempotency-Key", idempotencyKey)
        }
    }
    val response = executeStoreHttpRequest(
        executor = executor,
        method = method,
        endpoint = endpoint,
        canonicalJsonBody = canonicalJsonBody,
        headers = headers
    )
    // Status 0 from executeStoreHttpRequest falls outside 100..599, and parseControlPlaneError
    // turns it into 503 CONTROL_PLANE_UNAVAILABLE. Any real HTTP status, even 4xx or 5xx, is
    // returned as a success for the caller to inspect.
    if (response.status !in 100..599) return parseControlPlaneError(response)
    return AccountAuthControlPlaneResult.Success(response)
}

private suspend fun AccountAuthCoordinator.executeHostedControlPlaneWithEstablishedAnchor(
    method: AgentStoreProxyMethod,
    controlPlanePath: String,
    hostedCaller: HostedStoreCaller,
    canonicalJsonBody: String?,
    correlationId: String?,
    idempotencyKey: String?
): AccountAuthControlPlaneResult<HttpResponseResult> {
    val endpoint = resolveTrustedControlPlaneEndpoint(
        controlPlanePath = controlPlanePath
    ) ?: return AccountAuthControlPlaneResult.Failure(
        status = 503,
        code = "CONTROL_PLANE_UNAVAILABLE",
        message = "The control-plane endpoint is unavailable"
    )
    // Takes the tenant id from paths of the form /tenants/{id}/... . Example:
    // /tenants/t1/agent-store/purchases splits into tenants, t1, agent-store and purchases, so the
    // hint is t1. /account/workspace gives no hint.
    val tenantHint = controlPlanePath
        .removePrefix("/")
        .split('/')
        .takeIf { it.size >= 2 && it[0] == "tenants" }
        ?.get(1)
    // The tenant's anchor is tried first, then the platform anchor. Without either, the call
    // returns 401 and nothing is sent.
    val anchor = readHostedSessionAnchor(hostedCaller, tenantHint ?: "__platform__")
        ?: readHostedSessionAnchor(hostedCaller, "__platform__")
        ?: return AccountAuthControlPlaneResult.Failure(
            status = 401,
            code = "UNAUTHENTICATED",
            message = "Hosted customer portal session anchor is not established"
        )
    val executor = readCoordinatorHttpExecutor()
        ?: return AccountAuthControlPlaneResult.Failure(
            status = 503,
            code = "CONTROL_PLANE_UNAVAILABLE",
            message = "The control-plane HTTP executor is unavailable"
        )
    // The bearer token is the caller's own; the session family and device id come from the chosen
    // anchor.
    val headers = buildMap {
        put(HttpHeaders.Authorization, hostedCaller.authorizationHeader)
        put("X-Colter-Session-Family", anchor.sessionFamilyId)
        put("X-Colter-Device-Id", anchor.deviceId)
        if (correlationId != null) {
            put("X-Correlation-Id", correlationId)
        }
        if (idempotencyKey != null) {
            put("Idempotency-Key", idempotencyKey)
        }
    }
    val response = executeStoreHttpRequest(
        executor = executor,
        method = method,
        endpoint = endpoint,
        canonicalJsonBody = canonicalJsonBody,
        headers = headers
    )
    // Same status handling as on the local path: only the status-0 sentinel becomes a failure.
    if (response.status !in 100..599) return parseControlPlaneError(response)
    return AccountAuthControlPlaneResult.Success(response)
}

/**
 * Runs the HTTP call for the given method. Every thrown error, including a missing body on POST or
 * PUT, is folded into status 0 with an empty body.
 */
private suspend fun executeStoreHttpRequest(
    executor: HttpExecutor,
    method: AgentStoreProxyMethod,
    endpoint: TrustedEndpoint,
    canonicalJsonBody: String?,
    headers: Map<String, String>,
): HttpResponseResult = try {
    when (method) {
        AgentStoreProxyMethod.GET -> executor.get(endpoint, headers)
        AgentStoreProxyMethod.POST -> executor.postJson(endpoint, requireNotNull(canonicalJsonBody), headers)
        AgentStoreProxyMethod.PUT -> executor.putJson(endpoint, requireNotNull(canonicalJsonBody), headers)
        AgentStoreProxyMethod.DELETE -> executeDeleteRequest(executor, endpoint, headers)
    }
} catch (_: Throwable) {
    // Status 0 is outside 100..599, which callers and parseControlPlaneError read as the control
    // plane being unavailable.
    HttpResponseResult(status = 0, body = "", timedOut = false)
}

/**
 * Chooses how to send a DELETE from the executor's type. An AgentStoreDeleteHttpExecutor sends it
 * itself, and a KtorHttpExecutor has its private HttpClient used directly. Any other executor gets
 * a POST with an empty JSON object and a method-override header.
 */
private suspend fun executeDeleteRequest(
    executor: HttpExecutor,
    endpoint: TrustedEndpoint,
    headers: Map<String, String>,
): HttpResponseResult {
    if (executor is AgentStoreDeleteHttpExecutor) {
        return executor.delete(endpoint, headers)
    }
    if (executor is KtorHttpExecutor) {
        // Enforce SSRF validation
        val uri = URI(endpoint.url)
        // URLs carrying user info are refused, and the host must match the endpoint's expected
        // host, ignoring case. Both checks throw, which executeStoreHttpRequest turns into status
        // 0.
        if (uri.userInfo != null) {
            throw IllegalArgumentException("Credentials in URL are forbidden")
        }
        if (!uri.host.equals(endpoint.expectedHost, ignoreCase = true)) {
            throw IllegalArgumentException("SSRF Blocked: Target host ${uri.host} does not match expected trusted host ${endpoint.expectedHost}")
        }

        // Extract the private 'client' field from KtorHttpExecutor via reflection
        val clientField = KtorHttpExecutor::class.java.getDeclaredField("client")
        clientField.isAccessible = true
        // Depends on KtorHttpExecutor keeping a private field named client of type HttpClient. If
        // the name or type changes, the reflection throws and the call becomes status 0.
        val client = clientField.get(executor) as HttpClient

        // Execute true HTTP DELETE request via Ktor client
        val response = client.request {
            url(endpoint.url)
            method = HttpMethod.Delete
            headers.forEach { (k, v) -> header(k, v) }
        }
        // Any status, including 4xx and 5xx, is returned as is; timedOut is always false on this
        // path.
        return HttpResponseResult(
            status = response.status.value,
            body = response.bodyAsText(),
            timedOut = false,
        )
    }
    // Fall back to a POST carrying a method-override header for other executors
    return executor.postJson(endpoint, "{}", headers + ("X-HTTP-Method-Override" to "DELETE"))
}

/**
 * Builds the control-plane URL from the coordinator's private config field, read by reflection.
 * The base must parse with a host, no user info and an http or https scheme. Any failure,
 * including a renamed field, gives null, which callers report as 503.
 */
private fun AccountAuthCoordinator.resolveTrustedControlPlaneEndpoint(controlPlanePath: String): TrustedEndpoint? = runCatching {
    val configField = AccountAuthCoordinator::class.java.getDeclaredField("config")
    configField.isAccessible = true
    val config = configField.get(this) as EntraHostConfig
    val parsed = URI(config.cpBaseUrl.trim())
    if (parsed.host == null || parsed.userInfo != null ||
        (!parsed.scheme.equals("http", ignoreCase = true) && !parsed.scheme.equals("https", ignoreCase = true))
    ) {
        return null
    }
    // Trailing slashes on the base are trimmed because controlPlanePath starts with a slash, so
    // the join leaves exactly one slash between them.
    val normalizedBase = parsed.toASCIIString().trimEnd('/')
    val url = normalizedBase + controlPlanePath
    // The expected host is taken from the joined URL and is later compared in
    // executeDeleteRequest.
    TrustedEndpoint(url, requireNotNull(URI(url).host))
}.getOrNull()

/**
 * Reads the coordinator's private httpExecutor field. A missing field, or a value that is not an
 * HttpExecutor, gives null.
 */
private fun AccountAuthCoordinator.readCoordinatorHttpExecutor(): HttpExecutor? = runCatching {
    val executorField = AccountAuthCoordinator::class.java.getDeclaredField("httpExecutor")
    executorField.isAccessible = true
    executorField.get(this) as? HttpExecutor
}.getOrNull()

/**
 * Walks readStoredSession(), its session field and that object's anchorHeaders() by reflection. A
 * null at any step, or any reflection error, gives null, which the local path reports as 401.
 */
private fun AccountAuthCoordinator.readLocalStoredAnchorHeaders(): Map<String, String>? = runCatching {
    val readSessionMethod = AccountAuthCoordinator::class.java.getDeclaredMethod("readStoredSession")
    readSessionMethod.isAccessible = true
    val stored = readSessionMethod.invoke(this) ?: return null
    val sessionField = stored.javaClass.getDeclaredField("session")
    sessionField.isAccessible = true
    val session = sessionField.get(stored) ?: return null
    val anchorMethod = session.javaClass.getDeclaredMethod("anchorHeaders")
    anchorMethod.isAccessible = true
    anchorMethod.invoke(session) as? Map<String, String>
}.getOrNull()

/**
 * Same reflective walk as readLocalStoredAnchorHeaders, ending at session.account.accountId. A
 * non-string id gives null.
 */
private fun AccountAuthCoordinator.readLocalStoredAccountId(): String? = runCatching {
    val readSessionMethod = AccountAuthCoordinator::class.java.getDeclaredMethod("readStoredSession")
    readSessionMethod.isAccessible = true
    val stored = readSessionMethod.invoke(this) ?: return null
    val sessionField = stored.javaClass.getDeclaredField("session")
    sessionField.isAccessible = true
    val session = sessionField.get(stored) ?: return null
    val accountField = session.javaClass.getDeclaredField("account")
    accountField.isAccessible = true
    val account = accountField.get(session) ?: return null
    val accountIdField = account.javaClass.getDeclaredField("accountId")
    accountIdField.isAccessible = true
    (accountIdField.get(account) as? String)
}.getOrNull()

/**
 * Looks up the caller's session anchor for one organisation context. Both keys are lowercase
 * SHA-256 hex: one hashes the issuer and userId joined by the unit-separator character, the other
 * hashes the bearer token without its scheme word. Only an ACTIVE anchor is returned, and any
 * reflection or repository error gives null.
 */
private fun AccountAuthCoordinator.readHostedSessionAnchor(
    hostedCaller: HostedStoreCaller,
    organisationContext: String
): HostedAssessmentPortalSessionAnchor? {
    return runCatching {
        // The anchor repository is a private member of the coordinator, so it is read via reflection.
        val repositoryField = AccountAuthCoordinator::class.java
            .getDeclaredField("hostedPortalAnchors")
        repositoryField.isAccessible = true
        val repository = repositoryField.get(this)
            as? HostedAssessmentPortalSessionAnchorRepository
            ?: return null
        // Only the exact prefixes "Bearer " and "bearer " are removed before trimming.
        val browserSessionId = hostedCaller.authorizationHeader
            .removePrefix("Bearer ")
            .removePrefix("bearer ")
            .trim()
        // The separator keeps the joined key unambiguous: issuer ab with user c hashes differently
        // from issuer a with user bc.
        repository.anchor(
            sha256Hex(
                "${hostedCaller.principal.issuer}\u001F${hostedCaller.principal.userId}"
            ),
            sha256Hex(browserSessionId),
            organisationContext
        ).takeIf { anchor ->
            anchor?.status == HostedAssessmentPortalAnchorStatus.ACTIVE
        }
    }.getOrNull()
}

/**
 * Tries the tenant-specific anchor first, then the platform anchor. Returns null when neither
 * exists or neither is ACTIVE.
 */
private fun AccountAuthCoordinator.readHostedAnchorAccountId(
    hostedCaller: HostedStoreCaller,
    tenantId: String
): String? {
    return readHostedSessionAnchor(hostedCaller, tenantId)?.accountId
        ?: readHostedSessionAnchor(
            hostedCaller = hostedCaller,
            organisationContext = "__platform__"
        )?.accountId
}


/**
 * Turns the control-plane catalogue into the caller's store view. Store products are parsed and
 * enriched, and excluded categories are only recorded by id. Registry executives with no product
 * get preview entries, and individual workspaces also see their private agents. A null result
 * means the payload cannot be shown, and the route answers 502.
 */
private fun buildEnrichedCatalogueResponse(
    rawBody: String,
    caller: VerifiedStoreCallerContext,
    requestedSurface: String,
    executiveService: ExecutiveService?,
    agentService: AgentService?,
    modelRoutingService: ModelRoutingService,
    commerciallyActivatedProductIds: Set<String>?
): AgentStoreCatalogueResponseDto? {
    val parsed = runCatching { agentStoreJson.parseToJsonElement(rawBody) }.getOrNull() ?: return null
    // A bare array is accepted as the product list. An object must not name a different tenant and
    // may omit products, which gives an empty list.
    val productsArray: JsonArray = when (parsed) {
        is JsonArray -> parsed
        is JsonObject -> {
            val cpTenantId = parsed.optString("tenantId") ?: parsed.optString("workspaceId")
            if (cpTenantId != null && cpTenantId != caller.workspace.tenantId) return null
            parsed["products"] as? JsonArray ?: JsonArray(emptyList())
        }
        else -> return null
    }
    val products = mutableListOf<AgentStoreProductDto>()
    val assessmentProductIds = mutableListOf<String>()
    val hostingProductIds = mutableListOf<String>()
    val privateWorkspaceProductIds = mutableListOf<String>()
    // Non-object elements are skipped silently, while a store product that fails parsing rejects
    // the whole catalogue.
    productsArray.forEach { element ->
        val obj = element as? JsonObject ?: return@forEach
        val productId = obj.optString("productId").orEmpty()
        val category = obj.optString("category")?.uppercase()
        val storeCategory = obj.optString("storeCategory")?.uppercase()
        val publisher = obj.optString("publisher")?.uppercase()
        // The checks run in order, so a product matching both the assessment and hosting rules is
        // recorded only as assessment. Category values are uppercased, but product id prefixes are
        // matched case-sensitively.
        when {
            category == "ASSESSMENT_ONE_TIME" ||
                storeCategory == "ASSESSMENT_ONE_TIME" ||
                productId.startsWith("assessment-") -> {
                    // Blank ids are left out of the boundary lists, but the product is still
                    // excluded.
                    if (productId.isNotBlank()) assessmentProductIds += productId
                }
            category == "HOSTING_SUBSCRIPTION" ||
                storeCategory == "HOSTING_SUBSCRIPTION" ||
                productId.startsWith("hosting-") -> {
                    if (productId.isNotBlank()) hostingProductIds += productId
                }
            category == "PRIVATE_WORKSPACE_AGENT" ||
                storeCategory == "PRIVATE_WORKSPACE_AGENT" ||
                publisher == "CUSTOMER_WORKSPACE" ||
                productId.startsWith("private-agent-") ||
                productId.startsWith("custom-agent-") -> {
                    if (productId.isNotBlank()) privateWorkspaceProductIds += productId
                }
            else -> {
                // Any null from parseAndEnrichStoreProduct, such as for a missing purpose or an
                // unaccepted publisher, returns null for the whole response.
                val product = parseAndEnrichStoreProduct(
                    obj = obj,
                    caller = caller,
                    executiveService = executiveService,
                    modelRoutingService = modelRoutingService,
                    commerciallyActivatedProductIds = commerciallyActivatedProductIds
                ) ?: return null
                products += product
            }
        }
    }
    // Both the main canonical id and every covered id count, lowercased, so a bundle covering
    // several executives suppresses preview entries for all of them.
    val representedCanonicalIds = products
        .flatMap { it.coveredCanonicalAgentIds + it.canonicalAgentId }
        .map(String::lowercase)
        .toSet()
    // Canonical executives not covered by any hosted product get a preview-only entry.
    CanonicalExecutiveRuntimeRegistry.definitions.forEach { definition ->
        if (definition.manifest.id.lowercase() !in representedCanonicalIds) {
            // Example: if the registry holds a and b and the products cover only a, a preview
            // entry for b is added, with no price and checkout disabled.
            products += buildPreviewOnlyExecutiveProduct(
                definition = definition,
                caller = caller,
                executiveService = executiveService,
                modelRoutingService = modelRoutingService
            )
        }
    }
    // Private agents are listed only for individual workspaces; organisation callers get an empty
    // list. A failing agentService.list() also gives an empty list.
    val privateAgents = if (caller.workspaceType == StoreWorkspaceCustomerType.INDIVIDUAL) {
        runCatching {
            agentService?.list().orEmpty()
                .map {
                    PrivateWorkspaceAgentSummaryDto(
                        agentId = it.id,
                        name = it.name,
                        role = it.persona.role,
                        category = StoreCommercialCategory.PRIVATE_WORKSPACE_AGENT,
                        publisher = "CUSTOMER_WORKSPACE",
                        storeProduct = false,
                        storePublishable = false,
                        allowedTools = it.permissions.allowedTools
                    )
                }
        }.getOrDefault(emptyList())
    } else {
        emptyList()
    }

    // crossDeviceDiscoveryConsistent is always true, and the three boundaries are always present,
    // even when their id lists are empty.
    return AgentStoreCatalogueResponseDto(
        accountId = caller.accountId,
        workspaceId = caller.workspace.tenantId,
        workspaceName = caller.workspace.name,
        workspaceType = caller.workspaceType,
        requestedSurface = requestedSurface,
        crossDeviceDiscoveryConsistent = true,
        products = products,
        privateWorkspaceAgents = privateAgents,
        distinctCommercialBoundaries = listOf(
            ExcludedCommercialCategoryBoundaryDto(
                category = StoreCommercialCategory.PRIVATE_WORKSPACE_AGENT,
                excludedFromAgentStoreSubscriptions = true,
                dedicatedSurfacePath = "/api/agents",
                separatedProductIds = (privateWorkspaceProductIds +
                    privateAgents.map { it.agentId }).distinct(),
                rule = "Customer-created custom agents remain private to the creating workspace and are never listed or sold as COLTER store products."
            ),
            ExcludedCommercialCategoryBoundaryDto(
                category = StoreCommercialCategory.ASSESSMENT_ONE_TIME,
                excludedFromAgentStoreSubscriptions = true,
                dedicatedSurfacePath = "/api/portal/assessments",
                separatedProductIds = assessmentProductIds.distinct(),
                rule = "Assessment remains a separate one-time product and is never mixed into recurring COLTER Agent Store subscriptions."
            ),
            ExcludedCommercialCategoryBoundaryDto(
                category = StoreCommercialCategory.HOSTING_SUBSCRIPTION,
                excludedFromAgentStoreSubscriptions = true,
                dedicatedSurfacePath = "/api/account/hosting",
                separatedProductIds = hostingProductIds.distinct(),
                rule = "Hosting remains a separate recurring domain, website, and email subscription and is never mixed into COLTER Agent Store products."
            )
        )
    )
}

/**
 * Validates and enriches a single product reply. Null, which the route answers with 502, comes
 * from a non-object body, a body naming another tenant, a product rejected by
 * parseAndEnrichStoreProduct, or a product id that differs from the requested one.
 */
internal fun buildEnrichedProductDetailResponse(
    rawBody: String,
    expectedProductId: String,
    caller: VerifiedStoreCallerContext,
    executiveService: ExecutiveService?,
    modelRoutingService: ModelRoutingService,
    commerciallyActivatedProductIds: Set<String>?
): AgentStoreProductDetailResponseDto? {
    val root = runCatching { agentStoreJson.parseToJsonElement(rawBody).jsonObject }.getOrNull() ?: return null
    val cpTenantId = root.optString("tenantId") ?: root.optString("workspaceId")
    if (cpTenantId != null && cpTenantId != caller.workspace.tenantId) return null
    // The product may be wrapped in a product field or be the root object itself.
    val productObj = root["product"] as? JsonObject ?: root
    val product = parseAndEnrichStoreProduct(
        obj = productObj,
        caller = caller,
        executiveService = executiveService,
        modelRoutingService = modelRoutingService,
        commerciallyActivatedProductIds = commerciallyActivatedProductIds
    ) ?: return null
    // The comparison is exact and case-sensitive against the trimmed path id.
    if (product.productId != expectedProductId) return null

    // allRequiredFieldsPresent is reported, not enforced: a product that fails the field check is
    // still returned.
    return AgentStoreProductDetailResponseDto(
        accountId = caller.accountId,
        workspaceId = caller.workspace.tenantId,
        workspaceType = caller.workspaceType,
        product = product,
        requiredFieldCount = 16,
        allRequiredFieldsPresent = validate16StoreProductFields(product)
    )
}

/**
 * Reads one catalogue object into a store product. Each field is filled from the first source
 * present: top-level keys, the commercialOffer object, the price object, the executive registry,
 * then fixed defaults. Returns null for a missing productId or purpose, a non-store category, a
 * blank canonical id, or an unaccepted publisher. Marketplace handling, activation blocking,
 * preview state and checkout are all decided from the combined signals.
 */
private fun parseAndEnrichStoreProduct(
    obj: JsonObject,
    caller: VerifiedStoreCallerContext,
    executiveService: ExecutiveService?,
    modelRoutingService: ModelRoutingService,
    commerciallyActivatedProductIds: Set<String>? = null
): AgentStoreProductDto? {
    val productId = obj.optString("productId") ?: return null
    if (isNonStoreCategoryProductId(productId)) return null
    // Example: productId exec-calder with no canonicalAgentId or executiveId is reduced by
    // inferCanonicalAgentId to calder.
    val canonicalId = (obj.optString("canonicalAgentId")
        ?: obj.optString("executiveId")
        ?: inferCanonicalAgentId(productId)).trim().lowercase()
    if (canonicalId.isBlank()) return null

    val bundledProductIds = obj.optStringList("bundledAgentProductIds")
    // Covered ids merge the explicit coveredCanonicalAgentIds with ids inferred from
    // bundledAgentProductIds; they are lowercased, blanks are removed and duplicates dropped. If
    // nothing is left, the product covers just its own canonical id. Example: bundled exec-a and
    // exec-b with no explicit list give [a, b].
    val coveredIds = (obj.optStringList("coveredCanonicalAgentIds") + bundledProductIds.map { inferCanonicalAgentId(it) })
        .map { it.trim().lowercase() }.filter { it.isNotBlank() }.distinct().ifEmpty { listOf(canonicalId) }
    // Null for ids not in the registry; every later fallback that reads def then yields null or
    // its default.
    val def = CanonicalExecutiveRuntimeRegistry.definition(canonicalId)

    val offerObj = obj["commercialOffer"] as? JsonObject
    // storeCategory falls back to the top-level productKind first, while explicitProductKind below
    // prefers the offer's value. The two can differ when productKind is set in both places.
    val explicitStoreCategory = obj.optString("storeCategory") ?: obj.optString("productKind") ?: offerObj?.optString("productKind")
    val explicitProductKind = offerObj?.optString("productKind") ?: obj.optString("productKind")
    // Any one signal marks a marketplace product: a category or kind of MARKETPLACE_AGENT, a
    // third-party publisher type or ownership category, the explicit flag, or an mkt- or
    // store-mkt- id prefix in any case.
    val isMarketplacePayload =
        explicitStoreCategory.equals("MARKETPLACE_AGENT", true) ||
            explicitProductKind.equals("MARKETPLACE_AGENT", true) ||
            obj.optString("publisherType").equals("THIRD_PARTY_DEVELOPER", true) ||
            obj.optString("agentOwnershipCategory").equals("THIRD_PARTY_MARKETPLACE_AGENT", true) ||
            obj.optBoolean("isThirdPartyMarketplaceAgent") == true ||
            productId.startsWith("mkt-", ignoreCase = true) ||
            productId.startsWith("store-mkt-", ignoreCase = true)

    // Marketplace products default to an empty publisher, which the check below rejects, so they
    // must name one. Other products default to the first-party publisher.
    val publisher = obj.optString("publisher") ?: obj.optString("publisherDisplayName")
        ?: if (isMarketplacePayload) "" else "COLTER"
    if (isMarketplacePayload) {
        // A marketplace publisher may be any non-blank value except CUSTOMER_WORKSPACE.
        // Non-marketplace publishers must pass isAcceptedColterPublisher.
        if (publisher.isBlank() || publisher.equals("CUSTOMER_WORKSPACE", ignoreCase = true)) return null
    } else {
        if (!isAcceptedColterPublisher(publisher)) return null
    }

    // The purpose falls back to the registry charter. With no source at all, the product is
    // rejected.
    val purpose = obj.optString("plainEnglishPurpose") ?: obj.optString("purpose")
        ?: obj.optString("description") ?: obj.optString("summary") ?: def?.charter?.purpose ?: return null

    // Unknown customer type strings are dropped. If the array is missing or nothing valid is left,
    // both customer types are supported. Example: ["business", "x"] gives just ORGANISATION.
    val customerTypes = (obj["supportedCustomerTypes"] as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        ?.mapNotNull(::parseWorkspaceCustomerType)?.distinct()
        ?.ifEmpty { listOf(StoreWorkspaceCustomerType.INDIVIDUAL, StoreWorkspaceCustomerType.ORGANISATION) }
        ?: listOf(StoreWorkspaceCustomerType.INDIVIDUAL, StoreWorkspaceCustomerType.ORGANISATION)

    val priceObj = obj["price"] as? JsonObject
    // The effective price takes the first of: top-level verifiedEffectivePriceMinor, the same key
    // in the offer, priceMinor at the top level, priceMinor in the offer, price.amountMinor, then
    // priceAmountMinor.
    val verifiedEffectivePriceMinor = obj.optLong("verifiedEffectivePriceMinor") ?: offerObj?.optLong("verifiedEffectivePriceMinor") ?: obj.optLong("priceMinor") ?: offerObj?.optLong("priceMinor") ?: priceObj?.optLong("amountMinor") ?: obj.optLong("priceAmountMinor")
    // The list price prefers priceMinor and only falls back to the effective price, so the two
    // differ when both are supplied with different values.
    val priceMinor = obj.optLong("priceMinor") ?: offerObj?.optLong("priceMinor") ?: verifiedEffectivePriceMinor
    // verifiedEffectivePriceMinor already falls back to both priceMinor keys, so this equals it.
    // It is null only when no price key is present.
    val publishedAmountMinor = verifiedEffectivePriceMinor ?: priceMinor
    val currency = obj.optString("currency") ?: offerObj?.optString("currency") ?: priceObj?.optString("currency") ?: "NZD"
    // Without an explicit availability, a product is PUBLISHED exactly when some price is present,
    // and PREVIEW_ONLY otherwise.
    val publishedAvailability = (obj.optString("availability")?.uppercase()) ?: if (publishedAmountMinor != null) "PUBLISHED" else "PREVIEW_ONLY"
    // Only AVAILABLE and PUBLISHED count as available; any other explicit value, such as RETIRED,
    // does not.
    val publishedAvailable = publishedAvailability in setOf("AVAILABLE", "PUBLISHED")
    // Offer values win over top-level ones, and commercialSalesActivated wins over
    // commerciallyActivated. Null means there is no explicit signal.
    val explicitCommercialSalesActivated =
        offerObj?.optBoolean("commercialSalesActivated") ?: obj.optBoolean("commercialSalesActivated") ?: offerObj?.optBoolean("commerciallyActivated") ?: obj.optBoolean("commerciallyActivated")
    // Paid non-marketplace products need to be in the hosted activation allowlist when one is supplied.
    val hostedPaidCommercialActivationAllowed = when {
        // Free and marketplace products always pass, and a null activation set lets every paid
        // product pass. Example: productId EXEC-X priced 4900 with the set {pro} is lowercased to
        // exec-x, which is not found, so paid sales are blocked.
        isMarketplacePayload -> true
        (publishedAmountMinor ?: 0L) <= 0L -> true
        commerciallyActivatedProductIds == null -> true
        else -> commerciallyActivatedProductIds.contains(productId.lowercase())
    }
    // Blocking applies only to non-marketplace products, when sales are explicitly deactivated or
    // the hosted allowlist refuses the product.
    val platformManagedPaidCommercialSalesBlocked =
        !isMarketplacePayload && (explicitCommercialSalesActivated == false || !hostedPaidCommercialActivationAllowed)
    // A blocked product has checkout forced off. Otherwise checkoutEnabled is read from the top
    // level, then the offer, then the activation flag, then the price object.
    val explicitControlPlaneCheckoutEnabled: Boolean? = if (platformManagedPaidCommercialSalesBlocked) {
        false
    } else {
        obj.optBoolean("checkoutEnabled") ?: offerObj?.optBoolean("checkoutEnabled") ?: explicitCommercialSalesActivated ?: priceObj?.optBoolean("checkoutEnabled")
    }

    // Any true value among the four flags counts as passing, so commercialSalesActivated alone
    // also satisfies it.
    val mission12FinancialControlsPassed = (offerObj?.optBoolean("mission12FinancialControlsPassed") == true)
        || (offerObj?.optBoolean("commercialSalesActivated") == true)
        || obj.optBoolean("mission12FinancialControlsPassed") == true
        || obj.optBoolean("commercialSalesActivated") == true
    // An upstream financialGateCode wins in every case. The defaults apply first to a gated
    // marketplace product, then to a blocked first-party product.
    val financialGateCode = when {
        isMarketplacePayload && !mission12FinancialControlsPassed ->
            obj.optString("financialGateCode") ?: offerObj?.optString("financialGateCode") ?: "MISSION_12_FINANCIAL_CONTROLS_REQUIRED"
        platformManagedPaidCommercialSalesBlocked ->
            obj.optString("financialGateCode") ?: offerObj?.optString("financialGateCode") ?: "COMMERCIAL_CHECKOUT_NOT_ACTIVATED"
        else -> obj.optString("financialGateCode") ?: offerObj?.optString("financialGateCode")
    }
    // A blocked product is always PROPOSED_PRICE. Otherwise the first upstream commercialStatus is
    // used, and the status is derived only when none is given. Example: published, priced 4900, no
    // checkout flag: checkout defaults to the price being present, so the status is ACTIVE_PRICE.
    val commercialStatus = when {
        platformManagedPaidCommercialSalesBlocked -> "PROPOSED_PRICE"
        else -> priceObj?.optString("commercialStatus") ?: obj.optString("commercialStatus") ?: offerObj?.optString("commercialStatus")
            ?: when {
                isMarketplacePayload && !mission12FinancialControlsPassed -> "GATED_MISSION_12_FINANCIAL_CONTROLS"
                publishedAvailable && (explicitControlPlaneCheckoutEnabled ?: (publishedAmountMinor != null)) -> "ACTIVE_PRICE"
                else -> "PROPOSED_PRICE"
            }
    }
    // Marketplace products are preview-only only when unavailable. First-party products are also
    // preview-only when their price is proposed or checkout is explicitly off.
    val previewOnly = if (isMarketplacePayload) !publishedAvailable else {
        !publishedAvailable || commercialStatus.equals("PROPOSED_PRICE", true) || explicitControlPlaneCheckoutEnabled == false
    }
    // Marketplace checkout also needs the financial controls flag. For both kinds, an absent
    // checkout flag counts as enabled.
    val checkoutEnabled = if (isMarketplacePayload) {
        publishedAvailable && mission12FinancialControlsPassed && (explicitControlPlaneCheckoutEnabled ?: true)
    } else {
        !previewOnly && (explicitControlPlaneCheckoutEnabled ?: true)
    }

    // An upstream displayPrice is used unchanged. Otherwise the amount in minor units is formatted
    // with two decimals. Example: 4900 NZD gives NZD 49.00, 5 gives NZD 0.05, and 0 gives Free.
    val displayPrice = priceObj?.optString("displayPrice") ?: when {
        previewOnly -> "Preview only (proposed price)"
        publishedAmountMinor == null -> "Preview only (proposed price)"
        publishedAmountMinor == 0L -> "Free"
        else -> "$currency ${publishedAmountMinor / 100}.${(publishedAmountMinor % 100).toString().padStart(2, '0')}"
    }
    // Without an explicit frequency, a zero price is FREE and anything else, including no price,
    // is MONTHLY.
    val frequency = obj.optString("billingFrequency") ?: offerObj?.optString("billingFrequency")
        ?: if (publishedAmountMinor == 0L) "FREE" else "MONTHLY"
    val prerequisites = obj.optStringList("prerequisites")
    val unsupportedUseDisclosures = obj.optStringList("unsupportedUseDisclosures")
    // The first non-empty list among includedTools, allowedTools, declaredTools and the registry's
    // allowed tools is used.
    val rawUnlockedTools = obj.optStringList("includedTools").ifEmpty { obj.optStringList("allowedTools") }.ifEmpty { obj.optStringList("declaredTools") }
        .ifEmpty { def?.manifest?.toolPermissions?.allowedTools ?: emptyList() }
    // A marketplace product with no tools from any source gets knowledge.search, so its tool list
    // is not empty.
    val unlockedTools = rawUnlockedTools.ifEmpty { if (isMarketplacePayload) listOf("knowledge.search") else emptyList() }

    val limitsObj = obj["usageLimits"] as? JsonObject
    val offerLimitsObj = offerObj?.get("usageLimits") as? JsonObject
    // Limits come from usageLimits, then the offer's usageLimits, then defaults: 250 turns, and
    // the registry's monthly token budget or 1,000,000 tokens.
    val monthlyTurns = limitsObj?.optInt("monthlyTurns") ?: offerLimitsObj?.optInt("monthlyTurns") ?: 250
    val monthlyTokenAllowance = limitsObj?.optLong("monthlyTokenAllowance") ?: limitsObj?.optLong("monthlyTokens") ?: offerLimitsObj?.optLong("monthlyTokenAllowance") ?: offerLimitsObj?.optLong("monthlyTokens") ?: def?.manifest?.budget?.monthly?.maxTotalTokens ?: 1_000_000L
    val maxMonthlySpendMinor = limitsObj?.optInt("maxMonthlySpendMinor") ?: offerLimitsObj?.optInt("maxMonthlySpendMinor")

    // Readiness is built from the lowercased canonical and covered ids and the resolved tools. It
    // decides the reported tool lists below.
    val readiness = buildExecutiveReadiness(canonicalId, coveredIds, unlockedTools, executiveService, modelRoutingService)
    // Upstream models come first, else the readiness default and escalation models, else the
    // single placeholder cheapest-capable-default, so the list is never empty.
    val modelCompatibility = obj.optStringList("modelCompatibility").ifEmpty { (listOfNotNull(readiness.defaultModelId) + readiness.escalationModelIds).distinct() }.ifEmpty { listOf("cheapest-capable-default") }
    val integrationRequirements = obj.optStringList("integrationRequirements").ifEmpty { listOf("COLTER_CONTROL_PLANE_ENTITLEMENT_GATE") }
    // The match compares whole lists, so only a list of exactly one type picks a single-type
    // scope. Two types, or any other list, get the combined scope.
    val license = obj.optString("licenceScope") ?: when (customerTypes) {
        listOf(StoreWorkspaceCustomerType.INDIVIDUAL) -> "INDIVIDUAL_WORKSPACE"
        listOf(StoreWorkspaceCustomerType.ORGANISATION) -> "ORGANISATION_ASSIGNED_SEAT"
        else -> "INDIVIDUAL_WORKSPACE_OR_ORGANISATION_ASSIGNED_SEAT"
    }
    val bundledAgentProductIds = obj.optStringList("bundledAgentProductIds")
    // Marketplace products are always MARKETPLACE_AGENT. Others keep an explicit category;
    // otherwise they are EXECUTIVE_AGENT when they cover at most one agent and the id has no
    // lowercase "bundle", and BUNDLE in every other case.
    val storeCategory = if (isMarketplacePayload) "MARKETPLACE_AGENT" else explicitStoreCategory ?: if (coveredIds.size <= 1 && !productId.contains("bundle")) "EXECUTIVE_AGENT" else "BUNDLE"
    // Example: with no billing model, price 4900 and frequency ANNUAL give ANNUAL_SUBSCRIPTION,
    // while price 0 gives FREE whatever the frequency.
    val billingModel = offerObj?.optString("billingModel") ?: obj.optString("billingModel") ?: when {
        publishedAmountMinor == 0L || frequency.equals("FREE", true) -> "FREE"
        frequency.equals("ONE_TIME", true) -> "ONE_TIME"
        frequency.equals("ANNUAL", true) || frequency.equals("YEARLY", true) || frequency.equals("ANNUAL_SUBSCRIPTION", true) -> "ANNUAL_SUBSCRIPTION"
        else -> "MONTHLY_SUBSCRIPTION"
    }
    // Defaults to false, so the licence requirement applies only when upstream sets it.
    val requiresActivePlatformLicence = offerObj?.optBoolean("requiresActivePlatformLicence") ?: obj.optBoolean("requiresActivePlatformLicence") ?: false
    // A null or unrecognised workspace licence status does not count as missing.
    val workspaceLicenceMissing = setOf("NONE", "UNLICENSED", "EXPIRED", "REVOKED", "SUSPENDED", "INACTIVE", "MISSING").contains(caller.workspace.licenceStatus?.uppercase())
    // Explicit satisfaction flags win. Otherwise the requirement is satisfied when no licence is
    // required or when the workspace licence is not in the missing set.
    val activePlatformLicenceSatisfied = obj.optBoolean("activePlatformLicenceSatisfied") ?: obj.optBoolean("hasActivePlatformLicence") ?: offerObj?.optBoolean("activePlatformLicenceSatisfied") ?: offerObj?.optBoolean("hasActivePlatformLicence") ?: if (requiresActivePlatformLicence) !workspaceLicenceMissing else true
    // The usage pack object is looked up under two names at the top level, then in the offer. It
    // feeds the pack fields only when explicit values are absent.
    val usagePackObj = obj["optionalUsagePackage"] as? JsonObject ?: obj["usagePackage"] as? JsonObject
        ?: offerObj?.get("optionalUsagePackage") as? JsonObject ?: offerObj?.get("usagePackage") as? JsonObject

    // Non-marketplace products always show the first-party publisher, keeping the upstream value
    // in sourcePublisher. Availability is the upstream value for an available marketplace product;
    // otherwise it is PREVIEW_ONLY or PUBLISHED depending on previewOnly. checkoutAvailable and
    // eligibleForActiveWorkspace also require the caller's workspace type to be supported.
    return AgentStoreProductDto(
        productId = productId,
        name = obj.optString("name") ?: obj.optString("displayName") ?: def?.manifest?.name ?: productId,
        storeCategory = storeCategory,
        canonicalAgentId = canonicalId,
        publisher = if (isMarketplacePayload) publisher else "COLTER",
        publisherType = if (isMarketplacePayload) "THIRD_PARTY_DEVELOPER" else obj.optString("publisherType") ?: "COLTER",
        sourcePublisher = publisher,
        financialGateCode = financialGateCode,
        mission12FinancialControlsPassed = mission12FinancialControlsPassed,
        plainEnglishPurpose = purpose,
        purpose = purpose,
        supportedCustomerTypes = customerTypes,
        price = AgentStorePriceDto(publishedAmountMinor, currency, displayPrice, commercialStatus, checkoutEnabled),
        priceMinor = priceMinor,
        verifiedEffectivePriceMinor = verifiedEffectivePriceMinor,
        currency = currency,
        billingFrequency = frequency,
        prerequisites = prerequisites,
        includedTools = readiness.unlockedTools,
        unlockedTools = obj.optStringList("unlockedTools").ifEmpty { readiness.unlockedTools },
        usageLimits = AgentStoreUsageLimitsDto(monthlyTurns, monthlyTokenAllowance, maxMonthlySpendMinor, false),
        modelCompatibility = modelCompatibility,
        integrationRequirements = integrationRequirements,
        licenceScope = license,
        supportPolicy = obj.optString("supportPolicy") ?: "COLTER Governed Store Support Policy v1",
        productVersion = obj.optString("productVersion") ?: "${def?.manifest?.version ?: 1}.0.0",
        bundleVersion = obj.optString("bundleVersion"),
        bundledAgentProductIds = bundledAgentProductIds,
        availability = if (isMarketplacePayload && publishedAvailable) publishedAvailability else if (previewOnly) "PREVIEW_ONLY" else "PUBLISHED",
        checkoutEnabled = checkoutEnabled,
        entitled = obj.optBoolean("entitled") ?: false,
        callerSeatStatus = obj.optString("callerSeatStatus") ?: if (obj.optBoolean("entitled") == true) (if (caller.workspaceType == StoreWorkspaceCustomerType.INDIVIDUAL) "ENTITLED_INDIVIDUAL" else "ASSIGNED_SEAT") else "NOT_PURCHASED",
        assignedSeatsCount = obj.optInt("assignedSeatsCount") ?: 0,
        purchasedSeatsCount = obj.optInt("purchasedSeatsCount") ?: 0,
        remainingUsageAllowance = (obj["remainingUsageAllowance"] as? JsonObject)?.let(::parseUsageAllowanceDto),
        category = StoreCommercialCategory.COLTER_STORE_PRODUCT,
        productKind = if (explicitProductKind != null && !explicitProductKind.equals("MARKETPLACE_AGENT", true)) explicitProductKind else if (coveredIds.size <= 1 && !productId.contains("bundle", ignoreCase = true) && !storeCategory.equals("BUNDLE", ignoreCase = true) && !storeCategory.equals("TOOL_BUNDLE", ignoreCase = true)) {
            // An explicit non-marketplace kind wins. Otherwise single-agent, non-bundle products
            // are FREE_AGENT or PAID_AGENT according to price, billing and frequency, and the rest
            // are TOOL_BUNDLE. Example: a marketplace product priced 0 with one covered agent
            // gives FREE_AGENT.
            if (publishedAmountMinor == 0L || billingModel.equals("FREE", true) || frequency.equals("FREE", true)) "FREE_AGENT" else "PAID_AGENT"
        } else "TOOL_BUNDLE",
        billingModel = billingModel,
        requiresActivePlatformLicence = requiresActivePlatformLicence,
        activePlatformLicenceSatisfied = activePlatformLicenceSatisfied,
        platformLicenceWarning = obj.optString("platformLicenceWarning") ?: offerObj?.optString("platformLicenceWarning") ?: if (requiresActivePlatformLicence && !activePlatformLicenceSatisfied) "This marketplace product requires an active COLTER platform licence in addition to the agent purchase." else null,
        unlimitedInferenceIncluded = false,
        aiInferenceCostResponsibility = offerObj?.optString("aiInferenceCostResponsibility") ?: obj.optString("aiInferenceCostResponsibility") ?: "BOUNDED_INCLUDED_ALLOWANCE",
        thirdPartyApiCostResponsibility = offerObj?.optString("thirdPartyApiCostResponsibility") ?: obj.optString("thirdPartyApiCostResponsibility") ?: "NONE",
        optionalUsagePackageEnabled = offerObj?.optBoolean("optionalUsagePackageEnabled") ?: offerObj?.optBoolean("optionalUsagePackEnabled") ?: obj.optBoolean("optionalUsagePackageEnabled") ?: obj.optBoolean("optionalUsagePackEnabled") ?: usagePackObj?.optBoolean("enabled") ?: false,
        usagePackPriceMinor = offerObj?.optLong("usagePackPriceMinor") ?: obj.optLong("usagePackPriceMinor") ?: usagePackObj?.optLong("priceMinor") ?: usagePackObj?.optLong("usagePackPriceMinor"),
        usagePackExtraTurns = offerObj?.optInt("usagePackExtraTurns") ?: obj.optInt("usagePackExtraTurns") ?: usagePackObj?.optInt("extraTurns") ?: usagePackObj?.optInt("usagePackExtraTurns"),
        usagePackExtraTokens = offerObj?.optLong("usagePackExtraTokens") ?: obj.optLong("usagePackExtraTokens") ?: usagePackObj?.optLong("extraTokens") ?: usagePackObj?.optLong("usagePackExtraTokens"),
        appleAppStoreSku = offerObj?.optString("appleAppStoreSku") ?: obj.optString("appleAppStoreSku"),
        googlePlayProductId = offerObj?.optString("googlePlayProductId") ?: obj.optString("googlePlayProductId"),
        cancellationPolicy = offerObj?.optString("cancellationPolicy") ?: obj.optString("cancellationPolicy"),
        refundPolicy = offerObj?.optString("refundPolicy") ?: obj.optString("refundPolicy"),
        publisherSupportEmail = offerObj?.optString("publisherSupportEmail") ?: obj.optString("publisherSupportEmail"),
        commissionBps = offerObj?.optInt("effectiveCommissionBps") ?: offerObj?.optInt("commissionBps") ?: obj.optInt("effectiveCommissionBps") ?: obj.optInt("commissionBps"),
        coveredCanonicalAgentIds = coveredIds,
        unsupportedUseDisclosures = unsupportedUseDisclosures,
        checkoutAvailable = checkoutEnabled && caller.workspaceType in customerTypes,
        previewOnly = previewOnly,
        eligibleForActiveWorkspace = caller.workspaceType in customerTypes,
        runtimeReadiness = readiness,
    )
}

/**
 * Builds the placeholder product for a registry executive that no catalogue product covers: no
 * price, checkout disabled, preview only, and both customer types. It uses the same alias product
 * id form that expandCommerciallyActivatedStoreProductIds produces from exec- ids.
 */
private fun buildPreviewOnlyExecutiveProduct(
    definition: CanonicalExecutiveRuntimeDefinition,
    caller: VerifiedStoreCallerContext,
    executiveService: ExecutiveService?,
    modelRoutingService: ModelRoutingService,
): AgentStoreProductDto {
    val agentId = definition.manifest.id.lowercase()
    val readiness = buildExecutiveReadiness(
        canonicalAgentId = agentId,
        coveredAgentIds = listOf(agentId),
        includedTools = definition.manifest.toolPermissions.allowedTools,
        executiveService = executiveService,
        modelRoutingService = modelRoutingService,
    )
    // Limits are a fixed 200 monthly turns and the manifest's monthly token budget.
    return AgentStoreProductDto(
        productId = "colter-executive-$agentId",
        name = definition.manifest.name,
        storeCategory = "EXECUTIVE_AGENT",
        canonicalAgentId = agentId,
        publisher = "COLTER",
        purpose = definition.charter.purpose,
        plainEnglishPurpose = definition.charter.purpose,
        supportedCustomerTypes = listOf(
            StoreWorkspaceCustomerType.INDIVIDUAL,
            StoreWorkspaceCustomerType.ORGANISATION,
        ),
        price = AgentStorePriceDto(
            amountMinor = null,
            currency = "NZD",
            displayPrice = "Preview only (proposed price)",
            commercialStatus = "PROPOSED_PRICE",
            checkoutEnabled = false,
        ),
        currency = "NZD",
        billingFrequency = "MONTHLY",
        prerequisites = listOf("Approved active commercial catalogue price required before checkout"),
        includedTools = readiness.unlockedTools,
        usageLimits = AgentStoreUsageLimitsDto(
            monthlyTurns = 200,
            monthlyTokenAllowance = definition.manifest.budget.monthly.maxTotalTokens,
            maxMonthlySpendMinor = null,
            unlimitedInferenceAllowed = false,
        ),
        modelCompatibility = listOfNotNull(readiness.defaultModelId)
            .plus(readiness.escalationModelIds)
            .distinct(),
        integrationRequirements = listOf("COLTER_CONTROL_PLANE_ENTITLEMENT_GATE"),
        licenceScope = "INDIVIDUAL_WORKSPACE_OR_ORGANISATION_ASSIGNED_SEAT",
        supportPolicy = "COLTER Governed Store Preview Policy v1",
        productVersion = definition.manifest.version.toString() + ".0.0",
        availability = "PREVIEW_ONLY",
        coveredCanonicalAgentIds = listOf(agentId),
        unsupportedAccountReasons = listOf("Internal executive identity does not grant store checkout availability until an active store price is approved."),
        callerSeatStatus = "NOT_PURCHASED",
        category = StoreCommercialCategory.COLTER_STORE_PRODUCT,
        runtimeReadiness = readiness,
        requiresActivePlatformLicence = false,
        previewOnly = true,
    )
}

/**
 * Describes whether an agent id maps to a registered executive and what it can run. Registry data,
 * the executive service's charter and the routing service's answer are combined. Any lookup that
 * throws is treated as absent, so a result is always built.
 */
internal fun buildExecutiveReadiness(
    canonicalAgentId: String,
    coveredAgentIds: List<String>,
    includedTools: List<String>,
    executiveService: ExecutiveService?,
    modelRoutingService: ModelRoutingService,
): AgentStoreExecutiveReadinessDto {
    val agentId = canonicalAgentId.trim().lowercase()
    val definition = CanonicalExecutiveRuntimeRegistry.definition(agentId)
    val manifest = definition?.manifest
    // A charter loaded from the service wins; the registry's bundled charter is the fallback.
    val charter = manifest?.let {
        // A service error or a null charter falls back to the registry's charter.
        runCatching { executiveService?.loadCharter(agentId, it.charterRef) }.getOrNull()
    } ?: definition?.charter
    // Covered ids not in the registry are dropped, so coveredExecutiveIds lists only registered
    // executives.
    val mappedDefinitions = coveredAgentIds.mapNotNull(CanonicalExecutiveRuntimeRegistry::definition)
    // Declared tools are the union of the agent's own tools and each covered executive's tools,
    // with duplicates removed in first-seen order.
    val declaredTools = (
        listOfNotNull(manifest?.toolPermissions?.allowedTools) +
            mappedDefinitions.map { it.manifest.toolPermissions.allowedTools }
    ).flatten().distinct()
    // Explicitly included tools win over the declared ones whenever any are given.
    val unlockedTools = includedTools
        .takeIf { it.isNotEmpty() }
        ?.distinct()
        ?: declaredTools
    // Routing is resolved only for registered agents, using a fixed ANALYSIS work item and MEDIUM
    // risk as the probe.
    val routing = manifest?.let {
        runCatching {
            modelRoutingService.resolve(
                executiveId = agentId,
                workItemKind = WorkItemKind.ANALYSIS,
                riskClass = CompanyRiskClass.MEDIUM,
            )
        }.getOrNull()
    }
    // For the default and escalation models, routing results win over the manifest's model policy.
    // Routing compatibility needs either one.
    return AgentStoreExecutiveReadinessDto(
        canonicalAgentId = agentId,
        executiveRegistered = manifest != null,
        executiveName = manifest?.name,
        executiveTitle = manifest?.title,
        department = manifest?.department,
        classification = manifest?.classification?.name,
        charterPurpose = charter?.purpose,
        charterRef = manifest?.charterRef,
        conversationSupported = manifest != null || mappedDefinitions.isNotEmpty(),
        skillBindings = manifest?.skillBindings?.map { it.skillId.value }.orEmpty(),
        toolBindings = declaredTools,
        unlockedTools = unlockedTools,
        modelRoutingCompatible = routing != null || manifest?.modelPolicy != null,
        defaultModelId = routing?.modelId ?: manifest?.modelPolicy?.defaultModelId,
        escalationModelIds = routing?.escalationModelIds
            ?: manifest?.modelPolicy?.escalationModelIds.orEmpty(),
        routingStrategy = manifest?.modelPolicy?.routingStrategy?.name,
        coveredExecutiveIds = mappedDefinitions.map { it.manifest.id },
    )
}

/**
 * True only when every listed field is non-blank or non-empty, both usage limits are positive and
 * unlimited inference is off. The result is only reported; it is not used to reject the product.
 */
private fun validate16StoreProductFields(product: AgentStoreProductDto): Boolean =
    product.productId.isNotBlank() &&
        product.canonicalAgentId.isNotBlank() &&
        product.publisher.isNotBlank() &&
        product.purpose.isNotBlank() &&
        product.supportedCustomerTypes.isNotEmpty() &&
        product.price.displayPrice.isNotBlank() &&
        product.billingFrequency.isNotBlank() &&
        product.includedTools.isNotEmpty() &&
        product.usageLimits.monthlyTurns > 0 &&
        product.usageLimits.monthlyTokenAllowance > 0L &&
        !product.usageLimits.unlimitedInferenceAllowed &&
        product.modelCompatibility.isNotEmpty() &&
        product.integrationRequirements.isNotEmpty() &&
        product.licenceScope.isNotBlank() &&
        product.supportPolicy.isNotBlank() &&
        product.productVersion.isNotBlank() &&
        product.availability.isNotBlank()

// Returns null when the body is malformed, names another tenant, or holds an unparseable record.
internal fun parsePurchasesPayload(
    rawBody: String,
    expectedTenantId: String,
    defaultAccountId: String,
    defaultWorkspaceType: StoreWorkspaceCustomerType,
): List<AgentStorePurchaseRecordDto>? {
    val root = runCatching { agentStoreJson.parseToJsonElement(rawBody) }.getOrNull() ?: return null
    // A bare array is the purchase list. An object must not name another tenant and may omit
    // purchases, which gives an empty list.
    val purchasesNode = when (root) {
        is JsonArray -> root
        is JsonObject -> {
            val tenantField = root.optString("tenantId") ?: root.optString("workspaceId")
            if (tenantField != null && tenantField != expectedTenantId) return null
            root["purchases"] as? JsonArray ?: JsonArray(emptyList())
        }
        else -> return null
    }
    // The return null inside this lambda leaves the whole function, so a single bad element
    // discards the list instead of being skipped.
    return purchasesNode.mapNotNull { element ->
        val obj = element as? JsonObject ?: return null
        parsePurchaseRecord(
            obj = obj,
            expectedTenantId = expectedTenantId,
            defaultAccountId = defaultAccountId,
            defaultWorkspaceType = defaultWorkspaceType,
        ) ?: return null
    }
}

/**
 * Normalises one purchase object for the expected tenant, filling gaps from the caller and the
 * registry. Returns null when the record names another tenant or lacks purchaseId or productId.
 */
internal fun parsePurchaseRecord(
    obj: JsonObject,
    expectedTenantId: String,
    defaultAccountId: String,
    defaultWorkspaceType: StoreWorkspaceCustomerType,
): AgentStorePurchaseRecordDto? {
    // A record without a tenant field is taken to belong to the expected tenant.
    val tenantId = obj.optString("tenantId") ?: obj.optString("workspaceId") ?: expectedTenantId
    if (tenantId != expectedTenantId) return null
    val purchaseId = obj.optString("purchaseId") ?: return null
    val productId = obj.optString("productId") ?: return null
    // With no unlocked list, the purchase unlocks only its own product.
    val unlockedProductIds = obj.optStringList("unlockedAgentProductIds").ifEmpty { listOf(productId) }
    val canonicalAgentId = (obj.optString("canonicalAgentId") ?: inferCanonicalAgentId(productId)).trim().lowercase()
    // Example: unlocked exec-a and exec-b with no explicit covered ids give [a, b]. With none at
    // all, the record covers just its canonical id.
    val coveredCanonicalAgentIds = (obj.optStringList("coveredCanonicalAgentIds") +
        unlockedProductIds.map { inferCanonicalAgentId(it) })
        .map { it.trim().lowercase() }
        .filter { it.isNotBlank() }
        .distinct()
        .ifEmpty { listOf(canonicalAgentId) }
    val definition = CanonicalExecutiveRuntimeRegistry.definition(canonicalAgentId)
    val unlockedToolIds = obj.optStringList("unlockedToolIds")
    // Tools fall back from includedTools to unlockedToolIds to the registry's allowed tools, and
    // unlockedToolIds falls back to the resulting tools, so each list fills in the other.
    val includedTools = obj.optStringList("includedTools").ifEmpty { unlockedToolIds }
        .ifEmpty { definition?.manifest?.toolPermissions?.allowedTools.orEmpty() }
    val effectiveUnlockedToolIds = unlockedToolIds.ifEmpty { includedTools }
    // usageLimitsSnapshot wins over usageLimits when both are objects.
    val usageLimitsJson = (obj["usageLimitsSnapshot"] as? JsonObject) ?: (obj["usageLimits"] as? JsonObject)
    val usage = AgentStoreUsageLimitsDto(
        monthlyTurns = usageLimitsJson?.optInt("monthlyTurns") ?: 250,
        monthlyTokenAllowance = usageLimitsJson?.optLong("monthlyTokenAllowance")
            ?: definition?.manifest?.budget?.monthly?.maxTotalTokens
            ?: 1_000_000,
        maxMonthlySpendMinor = usageLimitsJson?.optInt("maxMonthlySpendMinor"),
        unlimitedInferenceAllowed = usageLimitsJson?.optBoolean("unlimitedInferenceAllowed") ?: false,
    )
    // An unknown category string makes valueOf throw, which falls back to the store product
    // category.
    val category = runCatching {
        obj.optString("category")?.uppercase()?.let { StoreCommercialCategory.valueOf(it) }
            ?: StoreCommercialCategory.COLTER_STORE_PRODUCT
    }.getOrDefault(StoreCommercialCategory.COLTER_STORE_PRODUCT)
    // An unknown or missing customer type falls back to the caller's workspace type.
    val workspaceCustomerType = parseWorkspaceCustomerType(
        obj.optString("customerType") ?: obj.optString("workspaceType")
    ) ?: defaultWorkspaceType
    val verifiedPriceMinor = obj.optLong("verifiedPriceMinor") ?: obj.optLong("priceMinor")
    val billingFrequency = obj.optString("billingFrequency") ?: "MONTHLY"
    // A record counts as paid unless its price is explicitly zero or it is billed as FREE.
    val isPaid = verifiedPriceMinor != 0L && !billingFrequency.equals("FREE", true)
    // A missing price counts as paid, so a record with no price and MONTHLY frequency defaults to
    // PAID_AGENT and MONTHLY_SUBSCRIPTION, while price 0 gives FREE_AGENT and FREE. Each of these
    // pairs is filled from the same lookups and always matches: accountId and
    // purchasedByAccountId, seatCount and seatQuantity, and the two version fields.
    return AgentStorePurchaseRecordDto(
        purchaseId = purchaseId,
        tenantId = tenantId,
        purchasedByAccountId = obj.optString("purchasedByAccountId")
            ?: obj.optString("accountId")
            ?: defaultAccountId,
        accountId = obj.optString("purchasedByAccountId")
            ?: obj.optString("accountId")
            ?: defaultAccountId,
        workspaceType = workspaceCustomerType,
        customerType = workspaceCustomerType.name,
        productId = productId,
        storeCategory = obj.optString("storeCategory") ?: "EXECUTIVE_AGENT",
        productVersion = obj.optString("purchasedProductVersion")
            ?: obj.optString("productVersion")
            ?: "1.0.0",
        purchasedProductVersion = obj.optString("purchasedProductVersion")
            ?: obj.optString("productVersion")
            ?: "1.0.0",
        purchasedBundleVersion = obj.optString("purchasedBundleVersion") ?: obj.optString("bundleVersion"),
        licenceScope = obj.optString("licenceScope") ?: "WORKSPACE_ENTITLEMENT",
        canonicalAgentId = canonicalAgentId,
        category = category,
        status = obj.optString("status") ?: "ACTIVE",
        seatCount = obj.optInt("seatQuantity") ?: obj.optInt("seatCount") ?: 1,
        seatQuantity = obj.optInt("seatQuantity") ?: obj.optInt("seatCount") ?: 1,
        verifiedPriceMinor = verifiedPriceMinor,
        currency = obj.optString("currency") ?: "NZD",
        billingFrequency = billingFrequency,
        assignedAccountIds = obj.optStringList("assignedAccountIds"),
        includedTools = includedTools,
        unlockedToolIds = effectiveUnlockedToolIds,
        coveredCanonicalAgentIds = coveredCanonicalAgentIds,
        unlockedAgentProductIds = unlockedProductIds,
        usageLimits = usage,
        usageLimitsSnapshot = usage,
        usedMonthlyTurns = obj.optInt("usedMonthlyTurns") ?: 0,
        usedMonthlyTokens = obj.optLong("usedMonthlyTokens") ?: 0,
        prerequisitesAccepted = obj.optBoolean("prerequisitesAccepted") ?: true,
        disclosedUnsupportedUseAccepted = obj.optBoolean("disclosedUnsupportedUseAccepted") ?: true,
        settlementReference = obj.optString("settlementReference"),
        productKind = obj.optString("productKind") ?: if (isPaid) {
            "PAID_AGENT"
        } else {
            "FREE_AGENT"
        },
        billingModel = obj.optString("billingModel") ?: if (isPaid) {
            "MONTHLY_SUBSCRIPTION"
        } else {
            "FREE"
        },
        paymentChannel = obj.optString("paymentChannel"),
        verificationReceiptId = obj.optString("verificationReceiptId"),
        devicePlatform = obj.optString("devicePlatform"),
        optionalUsagePackagesPurchased = obj.optInt("optionalUsagePackagesPurchased") ?: 0,
        extraTurnsPurchased = obj.optInt("extraTurnsPurchased") ?: 0,
        extraTokensPurchased = obj.optLong("extraTokensPurchased") ?: 0,
        targetGroupId = obj.optString("targetGroupId"),
        targetDepartmentId = obj.optString("targetDepartmentId"),
        cancelledAt = obj.optString("cancelledAt"),
        cancellationReason = obj.optString("cancellationReason"),
        createdAt = obj.optString("createdAt"),
        revokedAt = obj.optString("revokedAt"),
        revokedReason = obj.optString("revokedReason"),
    )
}

/**
 * Builds the seat list response for the caller's workspace. The body is parsed twice: once here
 * for totalSeats and once inside parseSeatAssignmentDtos.
 */
internal fun parseSeatListResponse(
    rawBody: String,
    caller: VerifiedStoreCallerContext,
    expectedProductId: String?,
): AgentStoreSeatListResponseDto? {
    val raw = runCatching { agentStoreJson.parseToJsonElement(rawBody) }.getOrNull() ?: return null
    val explicitTotalSeats = (raw as? JsonObject)?.optInt("totalSeats")
    val seats = parseSeatAssignmentDtos(rawBody, caller.workspace.tenantId, expectedProductId) ?: return null
    // Without totalSeats, the count is the number of seats, but at least 1. Example: an empty seat
    // list reports totalSeats 1.
    return AgentStoreSeatListResponseDto(
        accountId = caller.accountId,
        workspaceId = caller.workspace.tenantId,
        workspaceType = caller.workspaceType,
        productId = expectedProductId.orEmpty(),
        totalSeats = explicitTotalSeats ?: seats.size.coerceAtLeast(1),
        assignedSeats = seats,
    )
}

/**
 * Reads seat assignments for one tenant and product. Returns null when the body is unparsable,
 * when a wrapper or seat names another tenant, when the wrapper names another product, or when a
 * seat lacks a member account id.
 */
internal fun parseSeatAssignmentDtos(
    rawBody: String,
    expectedTenantId: String,
    expectedProductId: String?,
): List<AgentStoreSeatAssignmentDto>? {
    val raw = runCatching { agentStoreJson.parseToJsonElement(rawBody) }.getOrNull() ?: return null
    val array = when (raw) {
        is JsonArray -> raw
        is JsonObject -> {
            val wrappedTenantId = raw.optString("tenantId") ?: raw.optString("workspaceId")
            if (wrappedTenantId != null && wrappedTenantId != expectedTenantId) return null
            // An absent productId defaults to the expected one. A present one must equal it
            // exactly, so with a null expected product any present productId fails.
            val wrappedProductId = raw.optString("productId") ?: expectedProductId
            if (wrappedProductId != expectedProductId) return null
            // Without a seat array, the object itself is taken as a single seat if it names an account.
            (raw["assignedSeats"] as? JsonArray) ?: (raw["seats"] as? JsonArray) ?: JsonArray(
                when {
                    // Example: {"accountId":"a1"} with no seat array becomes one seat for a1, with
                    // id seat-a1.
                    raw.optString("memberAccountId") != null -> listOf(raw)
                    raw.optString("assignedAccountId") != null -> listOf(raw)
                    raw.optString("accountId") != null -> listOf(raw)
                    else -> emptyList()
                }
            )
        }
        else -> return null
    }
    // Non-object elements are skipped, but a seat for another tenant, or one without any member id
    // field, rejects the whole list.
    return array.mapNotNull { element ->
        val obj = element as? JsonObject ?: return@mapNotNull null
        val seatTenantId = obj.optString("tenantId") ?: obj.optString("workspaceId")
        if (seatTenantId != null && seatTenantId != expectedTenantId) return null
        val memberAccountId = obj.optString("memberAccountId")
            ?: obj.optString("assignedAccountId")
            ?: obj.optString("accountId")
            ?: return null
        // Without an explicit id, the seat id is derived from the member, so two seats for the
        // same member share an id.
        val seatId = obj.optString("seatAssignmentId") ?: obj.optString("assignmentId") ?: ("seat-" + memberAccountId)
        // productId, workspaceId and tenantId come from the expected values, not from the seat
        // object.
        val atom = AgentStoreSeatAssignmentDto(
            assignmentId = seatId,
            seatAssignmentId = seatId,
            purchaseId = obj.optString("purchaseId"),
            productId = expectedProductId.orEmpty(),
            workspaceId = expectedTenantId,
            tenantId = expectedTenantId,
            memberAccountId = memberAccountId,
            assignedAccountId = memberAccountId,
            licenceRole = obj.optString("licenceRole") ?: "AGENT_ASSIGNED_USER",
            status = obj.optString("status") ?: "ACTIVE",
            assignedByAccountId = obj.optString("assignedByAccountId"),
            assignedAt = obj.optString("assignedAt"),
            revokedAt = obj.optString("revokedAt"),
        )
        atom
    }
}

/**
 * Every missing field becomes 0, except periodKey, which becomes CURRENT_MONTH. Turn, token and
 * limit counts are read as Int; spend values are read as Long.
 */
fun parseUsageAllowanceDto(obj: JsonObject): AgentStoreUsageAllowanceDto = AgentStoreUsageAllowanceDto(
    periodKey = obj.optString("periodKey") ?: "CURRENT_MONTH",
    monthlyTurnsLimit = obj.optInt("monthlyTurnsLimit") ?: 0,
    monthlyTurnsConsumed = obj.optInt("monthlyTurnsConsumed") ?: 0,
    monthlyTurnsRemaining = obj.optInt("monthlyTurnsRemaining") ?: 0,
    monthlyTokenAllowanceLimit = obj.optInt("monthlyTokenAllowanceLimit") ?: 0,
    monthlyTokensConsumed = obj.optInt("monthlyTokensConsumed") ?: 0,
    monthlyTokensRemaining = obj.optInt("monthlyTokensRemaining") ?: 0,
    maxMonthlySpendMinorLimit = obj.optInt("maxMonthlySpendMinorLimit") ?: 0,
    monthlySpendMinorConsumed = obj.optLong("monthlySpendMinorConsumed") ?: 0L,
    monthlySpendMinorRemaining = obj.optLong("monthlySpendMinorRemaining") ?: 0L,
)

/**
 * Parse a workspace response. Accepts two shapes:
 * 1. `{"workspace": {...}}` — the workspace wrapped in a `workspace` node.
 * 2. `{"tenantId": ..., ...}` — the workspace fields at the top level.
 *
 * The role is taken from `role`, then `canonicalEnterpriseRole`, defaulting to `OWNER`.
 * Returns null when the body cannot be parsed or a required field is missing.
 */
internal fun parseWorkspaceJson(rawBody: String): AccountWorkspace? = runCatching {
    // A workspace field that is not an object is ignored, and the root is read instead.
    val obj = agentStoreJson.parseToJsonElement(rawBody).jsonObject
    val workspaceObj = obj["workspace"]?.let { it as? JsonObject } ?: obj
    val rawRole = workspaceObj.optString("role")
        ?: workspaceObj.optString("canonicalEnterpriseRole")
        ?: "OWNER"
    // return null inside runCatching leaves the function, so any missing required field gives
    // null, just as a parse error does.
    val rawTenantType = workspaceObj.optString("tenantType") ?: return null
    val workspaceId = workspaceObj.optString("tenantId") ?: return null
    val name = workspaceObj.optString("name") ?: return null
    val status = workspaceObj.optString("status") ?: return null
    // The raw role is stored as given, alongside its canonical form and display name.
    val canonical = CanonicalEnterpriseRole.normalizeOrEcho(rawRole)
    val display = CanonicalEnterpriseRole.displayNameFor(rawRole)
    AccountWorkspace(
        tenantId = workspaceId,
        tenantType = rawTenantType,
        name = name,
        status = status,
        role = rawRole,
        canonicalEnterpriseRole = canonical,
        enterpriseRoleDisplayName = display,
        membershipId = workspaceObj.optString("membershipId"),
        licenceStatus = workspaceObj.optString("licenceStatus"),
        licenceProductKey = workspaceObj.optString("licenceProductKey")
            ?: workspaceObj.optString("tier"),
        seatRequestedAtMillis = workspaceObj.optLong("seatRequestedAtMillis"),
        accountClassification = workspaceObj.optString("accountClassification")
            ?: rawTenantType,
    )
}.getOrNull()

/**
 * Checks that the caller holds an active, valid role in the requested organisation tenant, then
 * turns the payload into an AccountWorkspace. Membership, role, type, status and tenant mismatches
 * give 403; missing required fields or an unparsable body give 502.
 */
private fun resolveOrganisationWorkspaceFromTenantPayload(
    rawBody: String,
    expectedTenantId: String,
    callerAccountId: String,
): AccountAuthControlPlaneResult<AccountWorkspace> {
    val obj = runCatching { agentStoreJson.parseToJsonElement(rawBody).jsonObject }.getOrNull()
        ?: return AccountAuthControlPlaneResult.Failure(
            502,
            "CONTROL_PLANE_UNSAFE_RESPONSE",
            "Control Plane returned an invalid organisation tenant payload",
        )
    // The tenant may be wrapped in a tenant or workspace field, or be the root itself.
    val tenant: JsonObject = obj["tenant"] as? JsonObject
        ?: obj["workspace"] as? JsonObject
        ?: obj
    val callerMembership: JsonObject? =
        obj["callerMembership"] as? JsonObject
            ?: tenant["callerMembership"] as? JsonObject
    val memberships: JsonArray? = obj["memberships"] as? JsonArray ?: tenant["memberships"] as? JsonArray
    // An explicit callerMembership is used without checking its account id. Otherwise the
    // membership list is searched for the caller under accountId or memberAccountId.
    val membershipEntry: JsonObject? = callerMembership
        ?: memberships
            ?.mapNotNull { it as? JsonObject }
            ?.firstOrNull { entry ->
                val entryAccountId = entry.optString("accountId")
                    ?: entry.optString("memberAccountId")
                entryAccountId == callerAccountId
            }
    // When a membership list exists without the caller, a role anywhere in the payload is still
    // accepted as membership; with no role at all, the caller is refused. With no list and no
    // callerMembership, this check does not run.
    if (memberships != null && membershipEntry == null) {
        val hasAnyRole = tenant.optString("role") != null
            || obj.optString("role") != null
            || obj.optString("callerRole") != null
        if (!hasAnyRole) {
            return AccountAuthControlPlaneResult.Failure(
                403,
                "MEMBERSHIP_REQUIRED",
                "Caller $callerAccountId is not a member of organisation workspace $expectedTenantId",
            )
        }
    }
    // A missing status counts as ACTIVE. Any other value, compared in uppercase, is refused.
    val membershipStatus =
        (membershipEntry?.optString("status")
            ?: membershipEntry?.optString("membershipStatus")
            ?: obj.optString("membershipStatus")
            ?: tenant.optString("membershipStatus")
            ?: "ACTIVE").uppercase()
    if (membershipStatus != "ACTIVE") {
        return AccountAuthControlPlaneResult.Failure(
            403,
            "TENANT_MEMBERSHIP_INACTIVE",
            "Caller membership in organisation workspace $expectedTenantId is $membershipStatus (ACTIVE membership required)",
        )
    }
    // The role is looked up in the membership entry first, then as callerRole and role at the root
    // and in the tenant.
    val rawRole =
        (membershipEntry?.optString("role")
            ?: membershipEntry?.optString("canonicalEnterpriseRole")
            ?: obj.optString("callerRole")
            ?: obj.optString("role")
            ?: tenant.optString("callerRole")
            ?: tenant.optString("role")
            ?: tenant.optString("canonicalEnterpriseRole"))?.trim()
    if (rawRole.isNullOrBlank()) {
        return AccountAuthControlPlaneResult.Failure(
            403,
            "MEMBERSHIP_REQUIRED",
            "Caller does not hold an active enterprise role in organisation workspace $expectedTenantId",
        )
    }
    // The role must be one that CanonicalEnterpriseRole accepts.
    if (!CanonicalEnterpriseRole.isValidRole(rawRole)) {
        return AccountAuthControlPlaneResult.Failure(
            403,
            "MEMBERSHIP_REQUIRED",
            "Caller role '$rawRole' is not an enterprise workspace member role in $expectedTenantId",
        )
    }
    // A payload with no tenant id is taken as the requested tenant; a different id is refused.
    val tenantId = tenant.optString("tenantId") ?: tenant.optString("id") ?: expectedTenantId
    if (tenantId != expectedTenantId) {
        return AccountAuthControlPlaneResult.Failure(
            403,
            "WORKSPACE_MISMATCH",
            "Control Plane tenant payload $tenantId did not match requested workspace $expectedTenantId",
        )
    }
    val rawTenantType =
        (tenant.optString("tenantType")
            ?: tenant.optString("workspaceType")
            ?: obj.optString("tenantType")
            ?: obj.optString("workspaceType"))?.trim()
    if (rawTenantType.isNullOrBlank()) {
        return AccountAuthControlPlaneResult.Failure(
            502,
            "CONTROL_PLANE_UNSAFE_RESPONSE",
            "Control Plane tenant payload for $expectedTenantId omitted tenantType",
        )
    }
    // Only these three spellings, in any case, count as an organisation here.
    val isOrganisation =
        rawTenantType.equals("ORGANISATION", ignoreCase = true) ||
            rawTenantType.equals("ORGANIZATION", ignoreCase = true) ||
            rawTenantType.equals("ENTERPRISE", ignoreCase = true)
    if (!isOrganisation) {
        return AccountAuthControlPlaneResult.Failure(
            403,
            "UNSUPPORTED_CUSTOMER_ACCOUNT_TYPE",
            "Requested workspace $expectedTenantId is not an organisation workspace ($rawTenantType)",
        )
    }
    // The name falls back to the tenant id, so it is never missing.
    val name =
        tenant.optString("name")
            ?: tenant.optString("displayName")
            ?: obj.optString("name")
            ?: expectedTenantId
    val status =
        (tenant.optString("status")
            ?: obj.optString("status"))?.trim()
    if (status.isNullOrBlank()) {
        return AccountAuthControlPlaneResult.Failure(
            502,
            "CONTROL_PLANE_UNSAFE_RESPONSE",
            "Control Plane tenant payload for $expectedTenantId omitted status",
        )
    }
    if (!status.equals("ACTIVE", ignoreCase = true)) {
        return AccountAuthControlPlaneResult.Failure(
            403,
            "WORKSPACE_NOT_ACTIVE",
            "Organisation workspace $expectedTenantId is in status $status (ACTIVE required)",
        )
    }
    // Optional fields prefer the membership entry, then the tenant, then the root.
    val membershipId =
        membershipEntry?.optString("membershipId")
            ?: tenant.optString("membershipId")
            ?: obj.optString("membershipId")
    val licenceStatus =
        membershipEntry?.optString("licenceStatus")
            ?: tenant.optString("licenceStatus")
            ?: obj.optString("licenceStatus")
    val licenceProductKey =
        membershipEntry?.optString("licenceProductKey")
            ?: membershipEntry?.optString("tier")
            ?: tenant.optString("licenceProductKey")
            ?: obj.optString("licenceProductKey")
    val seatRequestedAtMillis =
        membershipEntry?.optLong("seatRequestedAtMillis")
            ?: tenant.optLong("seatRequestedAtMillis")
            ?: obj.optLong("seatRequestedAtMillis")
    val canonical = CanonicalEnterpriseRole.normalizeOrEcho(rawRole)
    val display = CanonicalEnterpriseRole.displayNameFor(rawRole)
    // The classification defaults to the raw tenant type.
    val accountCls = tenant.optString("accountClassification") ?: rawTenantType
    return AccountAuthControlPlaneResult.Success(
        AccountWorkspace(
            tenantId = tenantId,
            tenantType = rawTenantType,
            name = name,
            status = status,
            role = rawRole,
            canonicalEnterpriseRole = canonical,
            enterpriseRoleDisplayName = display,
            membershipId = membershipId,
            licenceStatus = licenceStatus,
            licenceProductKey = licenceProductKey,
            seatRequestedAtMillis = seatRequestedAtMillis,
            accountClassification = accountCls,
        ),
    )
}

/**
 * Normalise a raw workspace customer type string to the enum.
 * Returns null when the wire type is unknown.
 */
fun parseWorkspaceCustomerType(raw: String?): StoreWorkspaceCustomerType? {
    // Example: " business " gives ORGANISATION, while "team" gives null, which callers either
    // treat as unsupported or drop.
    val normalized = raw?.trim()?.uppercase()
    return when (normalized) {
        "ORGANISATION", "ORGANIZATION", "BUSINESS", "ENTERPRISE" -> StoreWorkspaceCustomerType.ORGANISATION
        "INDIVIDUAL", "PERSONAL" -> StoreWorkspaceCustomerType.INDIVIDUAL
        else -> null
    }
}

/**
 * Accepts the first-party publisher code `COLTER` and affiliate codes that start with
 * `COLTER_` or `EXECUTIVE_`. Any other value, including an empty one, is rejected.
 */
private fun isAcceptedColterPublisher(rawPublisher: String): Boolean {
    // The value is trimmed and uppercased before comparison, so case and surrounding spaces do not
    // matter. A blank value matches none of the rules.
    val trimmed = rawPublisher.trim().uppercase()
    if (trimmed == "COLTER") return true
    if (trimmed.startsWith("EXECUTIVE_")) return true
    if (trimmed.startsWith("COLTER_")) return true
    return false
}

/**
 * Category-boundary check for non-store products (assessment, hosting, private and custom agents).
 * Returns `true` if the product should be excluded.
 */
fun isNonStoreCategoryProductId(productId: String): Boolean {
    // Example: "  Hosting-Domain" trims and lowercases to hosting-domain and is excluded.
    val lower = productId.trim().lowercase()
    return lower.startsWith("assessment-") ||
        lower.startsWith("hosting-") ||
        lower.startsWith("private-agent-") ||
        lower.startsWith("custom-agent-")
}

// Infer canonical agent ID from Control Plane product ID
// This function extracts the canonical agent ID from the product ID
internal fun inferCanonicalAgentId(productId: String): String {
    // Each removePrefix runs once, in this order, and removes only a leading match, so the longer
    // prefixes are tried before the shorter ones they start with. Example: exec-calder becomes
    // calder. An id with none of the prefixes keeps its lowercased form.
    val lc = productId.trim().lowercase()
    
    // Strip known product ID prefixes
    val stripped = lc
        .removePrefix("colter-executive-")
        .removePrefix("colter-specialist-")
        .removePrefix("colter-free-")
        .removePrefix("colter-tool-")
        .removePrefix("colter-bundle-")
        .removePrefix("colter-agent-")
        .removePrefix("colter-")
        .removePrefix("exec-")
    
    // Check for executive IDs in the stripped name
    // Executive IDs take precedence over agent IDs in bundles
    for (exec in app.host.executive.CanonicalExecutiveRuntimeRegistry.definitions) {
        // Registry order decides which executive wins when several match. Example: if calder is
        // registered, calder-pro and pro-calder both reduce to calder.
        val execId = exec.manifest.id.lowercase()
        if (stripped == execId || stripped.startsWith("$execId-") || 
            stripped.endsWith("-$execId") || stripped.contains("-$execId-")) {
            return execId
        }
    }
    
    // Return the stripped name as the canonical agent ID
    return stripped
}

/**
 * Only primitives count: objects, arrays and JSON null give null. The value is trimmed, and a
 * blank value is treated as absent. A number is returned as its text.
 */
internal fun JsonObject.optString(key: String): String? =
    (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }

/**
 * Non-primitives, and values that do not fit in an Int, give null.
 */
internal fun JsonObject.optInt(key: String): Int? =
    (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.intOrNull

internal fun JsonObject.optLong(key: String): Long? =
    (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.longOrNull

internal fun JsonObject.optBoolean(key: String): Boolean? =
    (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.booleanOrNull

private fun JsonObject.optStringList(key: String): List<String> =
    (this[key] as? kotlinx.serialization.json.JsonArray)?.mapNotNull { item ->
        val primitive = item as? kotlinx.serialization.json.JsonPrimitive
        // Non-array values give an empty list. Blank or null items are skipped, and the rest are
        // trimmed.
        primitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
    } ?: emptyList()

/**
 * Maps a non-2xx or failed reply to a failure. Statuses outside 100..599, such as the 0 used for
 * transport errors, become 503. Otherwise the code and message come from an error object, or from
 * the root object, with fixed defaults.
 */
internal fun parseControlPlaneError(response: HttpResponseResult): AccountAuthControlPlaneResult.Failure {
    if (response.status !in 100..599) {
        return AccountAuthControlPlaneResult.Failure(503, "CONTROL_PLANE_UNAVAILABLE", "The control-plane service is unavailable")
    }
    val parsed = runCatching { agentStoreJson.parseToJsonElement(response.body).jsonObject }.getOrNull()
    val error = parsed?.get("error") as? JsonObject ?: parsed
    val code = error?.optString("code") ?: "CONTROL_PLANE_REJECTED"
    val message = error?.optString("message") ?: "Control Plane rejected the agent store request"
    
    // Special case: if the code or message signals "ALLOWANCE_EXCEEDED", return 429 status
    if (code == "ALLOWANCE_EXCEEDED" || message.contains("ALLOWANCE_EXCEEDED")) {
        // ALLOWANCE_EXCEEDED as the code, or anywhere in the message, becomes 429 with that code.
        // Example: a 403 with message "ALLOWANCE_EXCEEDED for turns" becomes 429.
        return AccountAuthControlPlaneResult.Failure(429, "ALLOWANCE_EXCEEDED", message)
    }
    
    // Otherwise the upstream status is kept.
    return AccountAuthControlPlaneResult.Failure(response.status, code, message)
}

/**
 * A blank header, or one longer than 128 characters, is dropped rather than rejected.
 */
internal fun ApplicationCall.agentStoreCorrelationId(): String? =
    request.headers["X-Correlation-Id"]?.trim()?.takeIf { it.length in 1..128 }

/**
 * Idempotency-Key wins over X-Idempotency-Key. A missing, blank or over-128-character key becomes
 * a new random UUID on each call, so the routes read it once and reuse the value.
 */
internal fun ApplicationCall.agentStoreIdempotencyKey(): String =
    (request.headers["Idempotency-Key"] ?: request.headers["X-Idempotency-Key"])?.trim()?.takeIf { it.length in 1..128 }
        ?: UUID.randomUUID().toString()

// Reads a bounded JSON body and decodes it; on failure responds 400 and returns null.
internal suspend inline fun <reified T> ApplicationCall.receiveJsonBodyOrNull(maxBytes: Int = 64 * 1024): T? {
    val contentType = request.contentType().withoutParameters()
    if (contentType != ContentType.Application.Json) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse(code = "VALIDATION_ERROR", message = "Expected application/json request body"))
        return null
    }

    val channel: ByteReadChannel = receiveChannel()
    // Reading one byte past the limit tells a body of exactly maxBytes apart from a larger one.
    // Example: with 65,536 bytes allowed, a 65,537-byte body reads 65,537 bytes and is refused.
    val bytes = channel.readRemaining((maxBytes + 1).toLong()).readBytes()
    // An empty body is refused here, unlike in the optional reader, which substitutes a default.
    if (bytes.isEmpty() || bytes.size > maxBytes) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse(code = "VALIDATION_ERROR", message = "Request body must be non-empty JSON within size bounds"))
        return null
    }
    // The body is decoded with the request's charset, or UTF-8 when none is given.
    val charset = request.contentType().charset() ?: Charsets.UTF_8
    val bodyText = String(bytes, charset)
    return try {
        agentStoreJson.decodeFromString<T>(bodyText)
    } catch (_: SerializationException) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse(code = "VALIDATION_ERROR", message = "Malformed JSON request body"))
        null
    } catch (_: IllegalArgumentException) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse(code = "VALIDATION_ERROR", message = "Invalid JSON request body"))
        null
    }
}

// Reads a size-bounded JSON body. An empty body yields defaultValue; an oversized, non-JSON or
// undecodable body is answered with 400 and yields null.
private suspend inline fun <reified T> ApplicationCall.receiveOptionalJsonBodyOrNull(
    defaultValue: T = agentStoreJson.decodeFromString<T>("{}"),
    maxBytes: Int = 64 * 1024
): T? {
    // A body that cannot be provided as a channel throws instead of being answered.
    val channel = receiveNullable<ByteReadChannel>()
        ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
    val packet = channel.readRemaining(maxBytes + 1L)
    val bytes = packet.readBytes()
    // An empty body returns the default before the content type is checked, so a bodiless POST
    // needs no Content-Type.
    if (bytes.isEmpty()) return defaultValue
    if (bytes.size > maxBytes) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse("VALIDATION_ERROR", "Request body exceeds size bounds"))
        return null
    }
    val contentType = request.contentType().withoutParameters()
    if (contentType != ContentType.Application.Json && contentType != ContentType.Any) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse("VALIDATION_ERROR", "Expected application/json request body"))
        return null
    }
    val charset = request.contentType().charset() ?: Charsets.UTF_8
    val raw = bytes.toString(charset).trim()
    // Whitespace-only bodies also yield the default.
    if (raw.isEmpty()) return defaultValue
    return try {
        agentStoreJson.decodeFromString<T>(raw)
    } catch (_: SerializationException) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse("VALIDATION_ERROR", "Malformed JSON request body"))
        null
    } catch (_: IllegalArgumentException) {
        response.status(HttpStatusCode.BadRequest)
        respond(ErrorResponse("VALIDATION_ERROR", "Invalid JSON request body"))
        null
    }
}

/**
 * Hashes the UTF-8 bytes and formats each byte as two lowercase hex digits, giving a 64-character
 * string.
 */
private fun sha256Hex(value: String): String {
    return MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }
}
