package app.host.commercial

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.CanonicalEnterpriseRole
import app.host.agent.AgentService
import app.host.executive.ExecutiveService
import app.host.executive.ModelRoutingService
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.util.Locale
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal val agentStoreJson: Json =
    Json {
        agentStoreJsonConfig(this)
    }

/**
 * Mounts the agent store endpoints. Each handler sets no-store and verifies the caller before
 * anything else. Every control plane path is built from the verified caller's tenant id, never
 * from request input, so a request cannot reach another tenant's store data.
 */
private fun Route.mountAgentStoreEndpoints(
    coordinator: AccountAuthCoordinator,
    executiveServiceProvider: () -> ExecutiveService,
    agentServiceProvider: () -> AgentService,
    modelRoutingService: ModelRoutingService,
    executionGate: AgentStoreExecutionGate,
    commerciallyActivatedProductIds: Set<String>,
) {
    get("/products") { respondEnrichedAgentStoreCatalogue(call, coordinator, "products", executiveServiceProvider, agentServiceProvider, modelRoutingService, commerciallyActivatedProductIds) }
    get("/discoverable") { respondEnrichedAgentStoreCatalogue(call, coordinator, "discoverable", executiveServiceProvider, agentServiceProvider, modelRoutingService, commerciallyActivatedProductIds) }
    get("/products/{productId}") {
        // Responses carry per-tenant data, so no-store keeps intermediaries and clients from
        // caching them.
        call.response.header(HttpHeaders.CacheControl, "no-store")
        val caller = call.requireVerifiedStoreCaller(coordinator) ?: return@get
        val productId = call.parameters["productId"]?.trim() ?: ""
        if (!AgentStoreControlPlaneAllowlist.isSafeSegment(productId)) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION_ERROR", message = "Invalid productId"))
            return@get
        }
        // Products outside the store categories get 422 before any control plane call is made.
        if (isNonStoreCategoryProductId(productId)) {
            call.respond(HttpStatusCode.UnprocessableEntity, ErrorResponse(code = "COMMERCIAL_CATEGORY_MISMATCH", message = "Assessment one-time products, hosting subscriptions, and private workspace agents are not ACME Agent Store products"))
            return@get
        }
        val cpPath = "/tenants/${caller.workspace.tenantId}/agent-store/products/$productId"
        when (val cpResult = coordinator.forwardAgentStoreControlPlaneRequest(AgentStoreProxyMethod.GET, cpPath, caller = caller.hostedCaller, correlationId = call.agentStoreCorrelationId())) {
            is AccountAuthControlPlaneResult.Failure -> call.respond(HttpStatusCode.fromValue(cpResult.status), ErrorResponse(code = cpResult.code, message = cpResult.message))
            is AccountAuthControlPlaneResult.Success -> {
                // A Success with a non-2xx status is still an upstream error and is mapped through
                // parseControlPlaneError.
                if (cpResult.value.status in 200..299) {
                    val detail = buildEnrichedProductDetailResponse(cpResult.value.body, productId, caller, executiveServiceProvider(), modelRoutingService, commerciallyActivatedProductIds)
                    // An unusable detail payload is reported as 502 instead of being passed
                    // through.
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
        val cpPath = "/tenants/${caller.workspace.tenantId}/agent-store/purchases"
        when (val cpResult = coordinator.forwardAgentStoreControlPlaneRequest(AgentStoreProxyMethod.GET, cpPath, caller = caller.hostedCaller, correlationId = call.agentStoreCorrelationId())) {
            is AccountAuthControlPlaneResult.Failure -> call.respond(HttpStatusCode.fromValue(cpResult.status), ErrorResponse(code = cpResult.code, message = cpResult.message))
            is AccountAuthControlPlaneResult.Success -> {
                if (cpResult.value.status in 200..299) {
                    val purchases =
                        parsePurchasesPayload(
                            payload = cpResult.value.body,
                            expectedTenantId = caller.workspace.tenantId,
                            expectedAccountId = caller.accountId,
                            expectedWorkspaceType = caller.workspaceType,
                        ) ?: run {
                            call.respond(HttpStatusCode.BadGateway, ErrorResponse(code = "CONTROL_PLANE_UNSAFE_RESPONSE", message = "Control Plane returned an invalid agent store purchases payload"))
                            return@get
                        }
                    call.respond(
                        HttpStatusCode.OK,
                        AgentStorePurchaseListResponseDto(
                            accountId = caller.accountId,
                            tenantId = caller.workspace.tenantId,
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
    post("/purchases") { handleAgentStorePurchasesPost(this, coordinator, executiveServiceProvider, modelRoutingService, commerciallyActivatedProductIds) }

    // Seat routes are nested under the product path and mounted separately.
    route("/products/{productId}/seats") {
        mountAgentStoreSeatRoutes(coordinator, this)
    }
    post("/products/{productId}/refund-revoke") {
        call.response.header(HttpHeaders.CacheControl, "no-store")
        val caller = call.requireVerifiedStoreCaller(coordinator, true) ?: return@post
        // The role check applies only to organisation workspaces. It runs before productId
        // validation, so a caller without the role gets 403 even for a malformed id.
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
        val refundRequest =
            call.receiveOptionalJsonBodyOrNull(agentStoreJson.decodeFromString<AgentStoreRefundRevokeRequestDto>("{}"))
                ?: return@post
        // ifBlank also replaces whitespace-only reasons with the default text.
        val reason = refundRequest.reason.ifBlank { "Customer refund or administrator revocation" }
        val cpBody =
            agentStoreJson.encodeToString(
                buildJsonObject {
                    // Only the reason is forwarded. Any other fields of the request DTO are not
                    // sent to the control plane.
                    put("reason", reason)
                },
            )
        val cpPath = "/tenants/${caller.workspace.tenantId}/agent-store/products/$productId/refund-revoke"
        when (val cpResult = coordinator.forwardAgentStoreControlPlaneRequest(AgentStoreProxyMethod.POST, cpPath, body = cpBody, caller = caller.hostedCaller, correlationId = call.agentStoreCorrelationId(), idempotencyKey = call.agentStoreIdempotencyKey())) {
            is AccountAuthControlPlaneResult.Failure -> call.respond(HttpStatusCode.fromValue(cpResult.status), ErrorResponse(code = cpResult.code, message = cpResult.message))
            is AccountAuthControlPlaneResult.Success -> {
                if (cpResult.value.status in 200..299) {
                    val purchaseObj = runCatching { agentStoreJson.parseToJsonElement(cpResult.value.body).jsonObject }.getOrNull()
                    // The receipt may wrap the purchase record in a "purchase" field.
                    val record =
                        purchaseObj?.let {
                            parsePurchaseRecord(
                                it["purchase"] as? JsonObject ?: it,
                                caller.workspace.tenantId,
                                caller.accountId,
                                caller.workspaceType,
                            )
                        } ?: run {
                            // Receipts that are not JSON objects, or that parsePurchaseRecord
                            // returns null for (for instance a tenant, account or workspace type
                            // mismatch), are reported as 502.
                            call.respond(HttpStatusCode.BadGateway, ErrorResponse(code = "CONTROL_PLANE_UNSAFE_RESPONSE", message = "Control Plane returned an invalid refund-revoke receipt"))
                            return@post
                        }
                    // Echoes the control plane's 2xx status, for example 201, rather than always
                    // 200.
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
        val request = call.receiveJsonBodyOrNull<AgentStoreUsageConsumeRequestDto>() ?: return@post
        when (val decision = executionGate.authorizeAndConsume(caller, productId, request, call.agentStoreCorrelationId(), call.agentStoreIdempotencyKey())) {
            is AgentStoreGateDecision.Allowed -> call.respond(HttpStatusCode.OK, decision.response)
            is AgentStoreGateDecision.Denied -> call.respond(HttpStatusCode.fromValue(decision.httpStatus), ErrorResponse(code = decision.code, message = decision.message))
        }
    }
    post("/checkout-orders") { handleAgentStoreCheckoutOrdersPost(this, coordinator, executiveServiceProvider, modelRoutingService, commerciallyActivatedProductIds) }
    post("/checkout-orders/{checkoutOrderId}/verify") {
        call.response.header(HttpHeaders.CacheControl, "no-store")
        val caller = call.requireVerifiedStoreCaller(coordinator, true) ?: return@post
        val checkoutOrderId = call.parameters["checkoutOrderId"]?.trim() ?: ""
        if (!AgentStoreControlPlaneAllowlist.isSafeSegment(checkoutOrderId)) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION_ERROR", message = "Invalid checkoutOrderId"))
            return@post
        }
        val bodyObj = call.receiveOptionalJsonBodyOrNull(buildJsonObject {}) ?: return@post
        // An idempotencyKey in the body wins over call.agentStoreIdempotencyKey().
        val idempotencyKey = bodyObj.optString("idempotencyKey") ?: call.agentStoreIdempotencyKey()
        val forwardedBody =
            buildJsonObject {
                // JsonObjectBuilder keeps the last value put for a key, so the idempotencyKey
                // written after this copy replaces any client value.
                bodyObj.forEach { (key, value) -> put(key, value) }
                put("idempotencyKey", idempotencyKey)
            }
        call.forwardAndRespondStoreJson(coordinator, caller, AgentStoreProxyMethod.POST, "/tenants/${caller.workspace.tenantId}/agent-store/checkout-orders/$checkoutOrderId/verify", agentStoreJson.encodeToString(forwardedBody), idempotencyKey)
    }
    post("/purchases/restore") {
        call.response.header(HttpHeaders.CacheControl, "no-store")
        val caller = call.requireVerifiedStoreCaller(coordinator, true) ?: return@post
        val bodyObj = call.receiveOptionalJsonBodyOrNull(buildJsonObject {}) ?: return@post
        val platformRes = resolveStoreDevicePlatform(call, bodyObj.optString("devicePlatform"))
        // The mobile-vs-mobile conflict is checked before the mobile-vs-non-mobile one, so a
        // request with both gets 422, not 403.
        if (platformRes.hasCrossMobileConflict) {
            call.respond(HttpStatusCode.UnprocessableEntity, ErrorResponse(code = "INVALID_NATIVE_STORE_RECEIPT_PLATFORM", message = "Conflicting mobile devicePlatform values supplied across headers, query parameters, and request body."))
            return@post
        }
        if (platformRes.hasMobileConflict) {
            call.respond(HttpStatusCode.Forbidden, ErrorResponse(code = "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED", message = "Conflicting mobile and non-mobile devicePlatform values are not permitted."))
            return@post
        }
        val resolvedDevicePlatform = platformRes.platform
        // Locale.ROOT keeps uppercasing independent of the server's default locale.
        val topLevelChannel = bodyObj.optString("paymentChannel")?.uppercase(Locale.ROOT)
        val nestedReceiptChannels =
            listOf("restorableReceipts", "receipts")
                .flatMap { key -> (bodyObj[key] as? JsonArray)?.toList() ?: emptyList() }
                .mapNotNull { elem ->
                    (elem as? JsonObject)?.let { obj ->
                        (obj.optString("paymentChannel") ?: obj.optString("channel") ?: obj.optString("store"))
                            ?.uppercase(Locale.ROOT)
                    }
                }
        val allRestoreChannels = listOfNotNull(topLevelChannel) + nestedReceiptChannels
        // Restoration accepts only native store receipts that match the device platform.
        val allowedNativeRestoreChannels = setOf("NATIVE_APPLE_APP_STORE_RECEIPT", "NATIVE_GOOGLE_PLAY_RECEIPT")
        // Every supplied channel must be one of the two native values. With no channel anywhere
        // the list is empty, this passes, and the platform checks below also pass.
        if (allRestoreChannels.any { it !in allowedNativeRestoreChannels }) {
            call.respond(HttpStatusCode.Forbidden, ErrorResponse(code = "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED", message = "Purchase restoration only permits native Apple App Store or Google Play receipts."))
            return@post
        }
        // An Apple receipt is rejected when the platform is Android, or when any platform was
        // resolved and it is not iOS. With no resolved platform it is allowed. For example,
        // platform "web" with an Apple receipt gives 422.
        if (allRestoreChannels.any { it == "NATIVE_APPLE_APP_STORE_RECEIPT" } &&
            (platformRes.isAndroid || (resolvedDevicePlatform != null && !platformRes.isIos))
        ) {
            call.respond(HttpStatusCode.UnprocessableEntity, ErrorResponse(code = "INVALID_NATIVE_STORE_RECEIPT_PLATFORM", message = "NATIVE_APPLE_APP_STORE_RECEIPT requires an iOS devicePlatform."))
            return@post
        }
        if (allRestoreChannels.any { it == "NATIVE_GOOGLE_PLAY_RECEIPT" } &&
            (platformRes.isIos || (resolvedDevicePlatform != null && !platformRes.isAndroid))
        ) {
            call.respond(HttpStatusCode.UnprocessableEntity, ErrorResponse(code = "INVALID_NATIVE_STORE_RECEIPT_PLATFORM", message = "NATIVE_GOOGLE_PLAY_RECEIPT requires an Android devicePlatform."))
            return@post
        }
        val idempotencyKey = bodyObj.optString("idempotencyKey") ?: call.agentStoreIdempotencyKey()
        val forwardedBody =
            buildJsonObject {
                // Client fields are copied first so that the resolved devicePlatform, the
                // uppercased top-level paymentChannel and the idempotency key put afterwards
                // overwrite them. Reordering these lines would let raw client values reach the
                // control plane.
                bodyObj.forEach { (key, value) -> put(key, value) }
                resolvedDevicePlatform?.let { put("devicePlatform", it) }
                // Only the top-level channel is rewritten in uppercase. Nested receipt entries are
                // forwarded in the case the client sent, even though they were validated
                // uppercased.
                topLevelChannel?.let { put("paymentChannel", it) }
                put("idempotencyKey", idempotencyKey)
            }
        call.forwardAndRespondStoreJson(coordinator, caller, AgentStoreProxyMethod.POST, "/tenants/${caller.workspace.tenantId}/agent-store/purchases/restore", agentStoreJson.encodeToString(JsonObject.serializer(), forwardedBody), idempotencyKey)
    }
    // Registers three routes from one block. Only renew and usage-packages run payment channel
    // validation. Cancel only checks platform conflicts and forwards the raw channel.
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
            // The first non-null of the three receipt keys is used.
            val verificationReceiptId =
                bodyObj.optString("verificationReceiptId")
                    ?: bodyObj.optString("nativeStoreReceipt")
                    ?: bodyObj.optString("receiptId")
            val resolvedDevicePlatform = platformRes.platform
            // Renewals and usage packages validate the payment channel against the device platform.
            val effectivePaymentChannel =
                if (action == "usage-packages" || action == "renew") {
                    // When the body gives neither billingModel nor billingCycle, usage-packages is
                    // treated as ONE_TIME and renew as MONTHLY_SUBSCRIPTION. billingModel takes
                    // precedence over billingCycle.
                    val defaultBillingCycle = if (action == "usage-packages") "ONE_TIME" else "MONTHLY_SUBSCRIPTION"
                    val billingModel =
                        bodyObj.optString("billingModel")
                            ?: bodyObj.optString("billingCycle")
                            ?: defaultBillingCycle
                    val channelValidation =
                        validateAndResolveStorePaymentChannel(platformRes, rawPaymentChannel, false, verificationReceiptId, billingModel)
                    // Rejection needs both a status and a body. Otherwise the resolved channel,
                    // possibly null, is used and is left out of the forwarded body.
                    if (channelValidation.errorStatus != null && channelValidation.errorResponse != null) {
                        call.respond(channelValidation.errorStatus, channelValidation.errorResponse)
                        return@post
                    }
                    channelValidation.resolvedPaymentChannel
                } else {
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
            val idempotencyKey = bodyObj.optString("idempotencyKey") ?: call.agentStoreIdempotencyKey()
            val forwardedBody =
                buildJsonObject {
                    // Same override order as restore: the resolved platform, the effective channel
                    // and the idempotency key replace the client's own keys.
                    bodyObj.forEach { (key, value) -> put(key, value) }
                    resolvedDevicePlatform?.let { put("devicePlatform", it) }
                    effectivePaymentChannel?.let { put("paymentChannel", it) }
                    put("idempotencyKey", idempotencyKey)
                }
            call.forwardAndRespondStoreJson(coordinator, caller, AgentStoreProxyMethod.POST, "/tenants/${caller.workspace.tenantId}/agent-store/purchases/$purchaseId/$action", agentStoreJson.encodeToString(JsonObject.serializer(), forwardedBody), idempotencyKey)
        }
    }
    get("/support-escalations") {
        call.response.header(HttpHeaders.CacheControl, "no-store")
        val caller = call.requireVerifiedStoreCaller(coordinator) ?: return@get
        call.forwardAndRespondStoreJson(coordinator, caller, AgentStoreProxyMethod.GET, "/tenants/${caller.workspace.tenantId}/agent-store/support-escalations")
    }
    post("/support-escalations") {
        call.response.header(HttpHeaders.CacheControl, "no-store")
        val caller = call.requireVerifiedStoreCaller(coordinator, true) ?: return@post
        // Unlike the other POST routes, a JSON body is required here. A missing or invalid body
        // ends the request inside receiveJsonBodyOrNull.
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
