/*
 * Handles a store checkout-order request by checking the caller, the JSON body and the product
 * before forwarding a rebuilt order to the Control Plane. The caller is verified and role-checked
 * first. The body's product id, category and payment channel are then checked, which needs no
 * network call. Next the product detail is fetched and enriched, and the handler gates on customer
 * type, marketplace financial controls, live availability and platform licence. It then
 * re-validates the payment channel against server-side pricing and posts a body whose key fields
 * come from the server. Every rejection sets a status, responds once and returns from the handler.
 */
package app.host.commercial

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.CanonicalEnterpriseRole
import app.host.executive.ExecutiveService
import app.host.executive.ModelRoutingService
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Serves one request per invoke call; executiveServiceProvider is called again for each request
 * and may yield null, and both it and the activated-product set are passed straight into product
 * enrichment.
 */
internal class AgentStoreCheckoutOrdersHandler(
    private val coordinator: AccountAuthCoordinator,
    private val executiveServiceProvider: () -> ExecutiveService?,
    private val modelRoutingService: ModelRoutingService,
    private val commerciallyActivatedProductIds: Set<String>?
) {
    /**
     * Runs inside the routing context so call is in scope; each failure path responds and then
     * leaves through return@with, so no later step runs after a response.
     */
    suspend operator fun invoke(post: RoutingContext) = with(post) {
        // Set before any other step so that every response, including each error below, carries
        // no-store.
        call.response.header(HttpHeaders.CacheControl, "no-store")

        // A null caller ends the handler here without this code sending any response of its own.
        val caller = call.requireVerifiedStoreCaller(coordinator, true) ?: return@with
        // Only organisation workspaces need a purchasing role; any other workspace type skips this
        // check.
        if (
            caller.workspaceType == StoreWorkspaceCustomerType.ORGANISATION &&
            !CanonicalEnterpriseRole.canPurchaseOrganisationStoreProducts(caller.workspace.role)
        ) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(
                ErrorResponse(
                    code = "INSUFFICIENT_ENTERPRISE_ROLE",
                    message = "Organisation store checkout orders require OWNER or ENTERPRISE_ADMIN role (caller role: ${caller.workspace.canonicalEnterpriseRole})"
                )
            )
            return@with
        }

        // Validation errors for the body (content type, size, JSON) are answered inside the helper
        val bodyObj: JsonObject = call.receiveJsonBodyOrNull() ?: return@with
        val productId = bodyObj.optString("productId")
        // The id must pass the safe-segment check because it is placed directly into the Control
        // Plane URL path below.
        if (productId == null || !AgentStoreControlPlaneAllowlist.isSafeSegment(productId)) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("VALIDATION_ERROR", "A valid productId is required for checkout-orders"))
            return@with
        }

        // Uppercasing makes a value such as "colter_store_product" match; a missing category is
        // accepted, but the id-based non-store check still runs either way.
        val declaredCategory = bodyObj.optString("category")?.uppercase()
        if (
            (declaredCategory != null && declaredCategory != "COLTER_STORE_PRODUCT") ||
            isNonStoreCategoryProductId(productId)
        ) {
            call.response.status(HttpStatusCode.UnprocessableEntity)
            call.respond(
                ErrorResponse(
                    code = "COMMERCIAL_CATEGORY_MISMATCH",
                    message = "Assessment one-time products, hosting subscriptions, and private workspace agents cannot be purchased through the COLTER Agent Store"
                )
            )
            return@with
        }

        // Resolve device platform and payment inputs from the request
        val platformRes = resolveStoreDevicePlatform(call, bodyObj.optString("devicePlatform"))
        val paymentChannelInput = bodyObj.optString("paymentChannel")?.uppercase()
        // The receipt is taken from the first present field in the order verificationReceiptId,
        // nativeStoreReceipt, receiptId.
        val verificationReceiptId = bodyObj.optString("verificationReceiptId")
            ?: bodyObj.optString("nativeStoreReceipt")
            ?: bodyObj.optString("receiptId")

        // Preflight payment channel validation (before any detail lookup)
        val preflightBillingFrequency = bodyObj.optString("billingModel") ?: bodyObj.optString("billingCycle")
        // Free-offer status is not known before the lookup, so this pass assumes a paid offer and
        // rejects a bad channel before any Control Plane call is made.
        val preflightValidation = validateAndResolveStorePaymentChannel(
            platformRes = platformRes,
            rawPaymentChannel = paymentChannelInput,
            isFreeOffer = false,
            verificationReceiptId = verificationReceiptId,
            billingModelOrCycle = preflightBillingFrequency
        )
        // Rejection needs both a status and a body; if only one is set, processing continues.
        if (preflightValidation.errorStatus != null && preflightValidation.errorResponse != null) {
            call.response.status(preflightValidation.errorStatus!!)
            call.respond(preflightValidation.errorResponse!!)
            return@with
        }

        // Fetch current product detail from Control Plane (server-authoritative pricing)
        val productDetailPath = "/tenants/${caller.workspace.tenantId}/agent-store/products/$productId"
        when (
            val productRes = coordinator.forwardAgentStoreControlPlaneRequest(
                method = AgentStoreProxyMethod.GET,
                controlPlanePath = productDetailPath,
                hostedCaller = caller.hostedCaller,
                correlationId = call.agentStoreCorrelationId()
            )
        ) {
            is AccountAuthControlPlaneResult.Failure -> {
                // The failure's status code and message are passed to the client unchanged.
                call.response.status(HttpStatusCode.fromValue(productRes.status))
                call.respond(ErrorResponse(productRes.code, productRes.message))
            }
            is AccountAuthControlPlaneResult.Success -> {
                // The call itself succeeded but the Control Plane answered outside 2xx, so its
                // error body is parsed and returned with its own status.
                if (productRes.value.status !in 200..299) {
                    val err = parseControlPlaneError(productRes.value)
                    call.response.status(HttpStatusCode.fromValue(err.status))
                    call.respond(ErrorResponse(err.code, err.message))
                    return@with
                }

                // A null enrichment result or a missing product is answered with 502, so an
                // unusable product definition is not treated as priced.
                val enriched = buildEnrichedProductDetailResponse(
                    rawBody = productRes.value.body,
                    expectedProductId = productId,
                    caller = caller,
                    executiveService = executiveServiceProvider(),
                    modelRoutingService = modelRoutingService,
                    commerciallyActivatedProductIds = commerciallyActivatedProductIds
                )
                val product = enriched?.product ?: run {
                    call.response.status(HttpStatusCode.BadGateway)
                    call.respond(
                        ErrorResponse(
                            "CONTROL_PLANE_UNSAFE_RESPONSE",
                            "Control Plane returned an invalid store product definition"
                        )
                    )
                    return@with
                }
                // The caller's workspace type must appear among the customer types the product
                // lists.
                if (!product.supportedCustomerTypes.contains(caller.workspaceType)) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(
                        ErrorResponse(
                            "UNSUPPORTED_CUSTOMER_ACCOUNT_TYPE",
                            "Store product $productId supports ${product.supportedCustomerTypes.joinToString()} accounts, not ${caller.workspaceType}"
                        )
                    )
                    return@with
                }
                // Any one of these five signals marks the product as a third-party marketplace
                // agent; for example, an id "store-mkt-x" qualifies even if its category says
                // otherwise.
                val productIsThirdPartyMarketplaceAgent =
                    product.storeCategory.equals("MARKETPLACE_AGENT", ignoreCase = true) ||
                        product.productKind.equals("MARKETPLACE_AGENT", ignoreCase = true) ||
                        product.publisherType.equals("THIRD_PARTY_DEVELOPER", ignoreCase = true) ||
                        product.productId.startsWith("mkt-", ignoreCase = true) ||
                        product.productId.startsWith("store-mkt-", ignoreCase = true)

                // For marketplace agents, a single false flag among the financial-controls,
                // checkout-enabled and checkout-available flags blocks checkout.
                if (
                    productIsThirdPartyMarketplaceAgent &&
                    (
                        !product.mission12FinancialControlsPassed ||
                            !product.checkoutEnabled ||
                            !product.checkoutAvailable
                        )
                ) {
                    call.response.status(HttpStatusCode.UnprocessableEntity)
                    call.respond(
                        ErrorResponse(
                            "MARKETPLACE_COMMERCIAL_CHECKOUT_GATED_M12",
                            "Third-party marketplace agent checkout is gated until Mission 12 financial controls pass (${product.financialGateCode ?: "MISSION_12_FINANCIAL_CONTROLS_REQUIRED"})"
                        )
                    )
                    return@with
                }

                // Prevent preview-only checkout attempts
                val isLive = !product.previewOnly &&
                    product.checkoutAvailable &&
                    product.availability in setOf("PUBLISHED", "AVAILABLE")

                // The availability match is case-sensitive and exact, unlike the ignoreCase checks
                // above; "published" in lowercase would fail.
                if (!isLive) {
                    call.response.status(HttpStatusCode.UnprocessableEntity)
                    call.respond(
                        ErrorResponse(
                            "STORE_PRODUCT_NOT_AVAILABLE_FOR_PURCHASE",
                            "Store product $productId is preview-only or has a proposed price and is not enabled for checkout"
                        )
                    )
                    return@with
                }

                // A null licence status gives null, which is not in the set, so a missing status
                // field does not by itself count as missing.
                val platformLicenceMissing = caller.workspace.licenceStatus?.uppercase() in setOf(
                    "NONE",
                    "UNLICENSED",
                    "EXPIRED",
                    "REVOKED",
                    "SUSPENDED",
                    "INACTIVE",
                    "MISSING"
                )
                // Only products that require a platform licence are checked; either an unsatisfied
                // flag or a missing-status value blocks the order.
                if (
                    product.requiresActivePlatformLicence &&
                    (!product.activePlatformLicenceSatisfied || platformLicenceMissing)
                ) {
                    call.response.status(HttpStatusCode.UnprocessableEntity)
                    call.respond(
                        ErrorResponse(
                            code = "ADDITIONAL_PLATFORM_LICENCE_REQUIRED",
                            message = product.platformLicenceWarning
                                ?: "Store product $productId requires an active COLTER platform licence in addition to the agent purchase."
                        )
                    )
                    return@with
                }

                // Evaluate free-offer condition for channel enforcement
                val effectivePrice = product.verifiedEffectivePriceMinor ?: product.priceMinor ?: product.price.amountMinor
                // The price falls back from the verified price to priceMinor to the price amount;
                // with a verified price of null and a priceMinor of 0 the offer counts as free, as
                // it does when any of the FREE markers match.
                val isFreeOffer = (effectivePrice == 0L) ||
                    product.billingModel.equals("FREE", ignoreCase = true) ||
                    product.billingFrequency.equals("FREE", ignoreCase = true) ||
                    product.productKind.equals("FREE_AGENT", ignoreCase = true)

                // Resolve the effective billing model from the request, falling back to the product's
                val billingFrequency = bodyObj.optString("billingModel") ?: bodyObj.optString("billingCycle") ?: product.billingModel.takeIf { it.isNotBlank() }

                // Final payment channel validation against server-side pricing
                val validation = validateAndResolveStorePaymentChannel(
                    platformRes = platformRes,
                    rawPaymentChannel = paymentChannelInput,
                    isFreeOffer = isFreeOffer,
                    verificationReceiptId = verificationReceiptId,
                    billingModelOrCycle = billingFrequency ?: product.billingFrequency
                )

                // This second pass uses the real free-offer status and the request's or product's
                // billing model, so it can reject a channel that the preflight pass allowed.
                if (validation.errorStatus != null && validation.errorResponse != null) {
                    call.response.status(validation.errorStatus!!)
                    call.respond(validation.errorResponse!!)
                    return@with
                }

                val effectiveDevicePlatform = platformRes.platform
                // The channel sent upstream is the resolved one from validation, not the raw
                // request value.
                val effectivePaymentChannel = validation.resolvedPaymentChannel!!
                // The same key goes into the body and into the forwarded request, so a retry that
                // carries the same key produces an identical pair.
                val idempotencyKey = bodyObj.optString("idempotencyKey") ?: call.agentStoreIdempotencyKey()

                val cpBody = agentStoreJson.encodeToString(
                    JsonObject.serializer(),
                    buildJsonObject {
                        // All client fields are copied first and the server-derived fields are put
                        // afterwards, so they replace client values; a client paymentChannel of
                        // "card" is replaced by the resolved channel.
                        bodyObj.forEach { (key, value) ->
                            put(key, value)
                        }

                        // Override with server-derived fields
                        put("productId", productId)
                        put("paymentChannel", effectivePaymentChannel)
                        // When no platform is resolved, the client's own devicePlatform, if sent,
                        // stays in the body.
                        effectiveDevicePlatform?.let { put("devicePlatform", it) }
                        // Both keys get the same value, so the Control Plane sees a single billing
                        // model whichever name it reads.
                        billingFrequency?.let {
                            put("billingModel", it)
                            put("billingCycle", it)
                        }
                        put("idempotencyKey", idempotencyKey)
                    }
                )

                // The canonical body is posted to the tenant's checkout-orders path, and the
                // helper writes the Control Plane's reply to the client.
                call.forwardAndRespondStoreJson(
                    coordinator = coordinator,
                    caller = caller,
                    method = AgentStoreProxyMethod.POST,
                    controlPlanePath = "/tenants/${caller.workspace.tenantId}/agent-store/checkout-orders",
                    canonicalJsonBody = cpBody,
                    idempotencyKey = idempotencyKey
                )
            }
        }
    }
}
