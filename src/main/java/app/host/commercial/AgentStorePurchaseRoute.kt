/*
 * Handles an Agent Store purchase request from a verified caller and forwards it to the Control
 * Plane. The flow first checks the caller's role and the request body. It then fetches and
 * enriches the product definition by GET and applies commercial gates to it. Next it resolves the
 * device platform and payment channel. Finally it POSTs a canonical JSON purchase body with an
 * idempotency key and returns the parsed purchase record. Every rejection sets a status, responds
 * with an ErrorResponse and returns, so at most one response is written per call.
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
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Runs its checks in a fixed order, and the first failing check decides the response. Request-only
 * checks come before the product GET, so malformed requests never reach the Control Plane.
 * commerciallyActivatedProductIds and the executive service are used only to enrich the product
 * detail.
 */
internal suspend fun RoutingContext.handleAgentStorePurchaseRequest(
    coordinator: AccountAuthCoordinator,
    executiveServiceProvider: () -> ExecutiveService?,
    modelRoutingService: ModelRoutingService,
    commerciallyActivatedProductIds: Set<String>?,
) {
    // Set before any other step, so every response from this handler carries no-store, including
    // errors, and HTTP caches do not keep purchase results.
    call.response.header(HttpHeaders.CacheControl, "no-store")
    // A null caller ends the handler here, before any role check or body read. The call is marked
    // mutating because it leads to a purchase POST.
    val caller = call.requireVerifiedStoreCaller(coordinator, mutating = true) ?: return
    
    // Only organisation workspaces are role-checked, and individual workspaces skip straight to
    // body parsing.
    if (caller.workspaceType == StoreWorkspaceCustomerType.ORGANISATION &&
        !CanonicalEnterpriseRole.canPurchaseOrganisationStoreProducts(caller.workspace.role)
    ) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(
            ErrorResponse(
                code = "INSUFFICIENT_ENTERPRISE_ROLE",
                message = "Organisation store purchases require OWNER or ENTERPRISE_ADMIN role (caller role: ${caller.workspace.canonicalEnterpriseRole})",
            ),
        )
        return
    }

    // A null body ends the handler without reaching any validation below.
    val request = call.receiveJsonBodyOrNull<AgentStorePurchaseRequestDto>() ?: return
    // The product id is trimmed once, and this trimmed value is used for the segment check, the
    // detail path, the body and all messages.
    val productId = request.productId.trim()
    val effectiveSeats = request.effectiveSeatQuantity
    val effectivePrerequisitesAccepted = request.effectivePrerequisitesAccepted
    val effectiveSettlementReference = request.effectiveSettlementReference
    
    // productId is later interpolated into the Control Plane path, so the segment check must pass
    // first. A seat count of 0 or below fails with 400.
    if (!AgentStoreControlPlaneAllowlist.isSafeSegment(productId) || effectiveSeats <= 0) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "VALIDATION_ERROR",
                message = "A valid productId and positive seatQuantity are required",
            ),
        )
        return
    }
    
    // The category is compared case-insensitively after trimming; for example "
    // colter_store_product" becomes "COLTER_STORE_PRODUCT" and passes.
    val declaredCategory = request.category?.trim()?.uppercase(Locale.ROOT)
    // Because && binds tighter than ||, this reads as (declared category present and wrong) or
    // (product id is a non-store category). A missing category therefore passes unless the product
    // id itself is flagged.
    if (declaredCategory != null && declaredCategory != "COLTER_STORE_PRODUCT" || isNonStoreCategoryProductId(productId)) {
        call.response.status(HttpStatusCode.UnprocessableEntity)
        call.respond(
            ErrorResponse(
                code = "COMMERCIAL_CATEGORY_MISMATCH",
                message = "Assessment one-time products, hosting subscriptions, and private workspace agents cannot be purchased through the COLTER Agent Store",
            ),
        )
        return
    }

    // workspaceType is optional. When given, an unparseable value or one differing from the
    // verified workspace type is rejected with 403.
    if (request.workspaceType != null) {
        val requestedWsType = parseWorkspaceCustomerType(request.workspaceType)
        if (requestedWsType == null || requestedWsType != caller.workspaceType) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(
                ErrorResponse(
                    code = "UNSUPPORTED_CUSTOMER_ACCOUNT_TYPE",
                    message = "Purchase workspaceType does not match the active verified workspace type (${caller.workspaceType})",
                ),
            )
            return
        }
    }

    // Load the product definition from the Control Plane so the purchase is validated against server-side state
    val detailPath = "/tenants/${caller.workspace.tenantId}/agent-store/products/$productId"
    // The product is fetched again from the Control Plane even though the request names it, so the
    // gates below use server-side fields rather than client claims.
    when (val detailResult = coordinator.forwardAgentStoreControlPlaneRequest(
        method = AgentStoreProxyMethod.GET,
        controlPlanePath = detailPath,
        hostedCaller = caller.hostedCaller,
        correlationId = call.agentStoreCorrelationId(),
    )) {
        is AccountAuthControlPlaneResult.Failure -> {
            // A transport-level failure passes its status, code and message straight through.
            call.response.status(HttpStatusCode.fromValue(detailResult.status))
            call.respond(ErrorResponse(code = detailResult.code, message = detailResult.message))
            return
        }
        is AccountAuthControlPlaneResult.Success -> {
            val detailBody = detailResult.value
            // The coordinator can succeed while the Control Plane answers non-2xx. That body is
            // parsed into an error and its status is used.
            if (detailBody.status !in 200..299) {
                val failure = parseControlPlaneError(detailBody)
                call.response.status(HttpStatusCode.fromValue(failure.status))
                call.respond(ErrorResponse(code = failure.code, message = failure.message))
                return
            }

            // The executive service provider is invoked here, once per purchase, and may yield
            // null.
            val dto = buildEnrichedProductDetailResponse(
                rawBody = detailBody.body,
                expectedProductId = productId,
                caller = caller,
                executiveService = executiveServiceProvider(),
                modelRoutingService = modelRoutingService,
                commerciallyActivatedProductIds = commerciallyActivatedProductIds,
            )
            // Either a null enriched response or a null product inside it is treated as an
            // unusable upstream answer, and yields 502.
            val detailDto = dto?.product
            if (detailDto == null) {
                call.response.status(HttpStatusCode.BadGateway)
                call.respond(
                    ErrorResponse(
                        code = "CONTROL_PLANE_UNSAFE_RESPONSE",
                        message = "Control Plane returned an invalid store product definition",
                    ),
                )
                return
            }

            // The customer type is checked again against the product's own list. This matters even
            // when the request omitted workspaceType.
            if (!detailDto.supportedCustomerTypes.contains(caller.workspaceType)) {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(
                    ErrorResponse(
                        code = "UNSUPPORTED_CUSTOMER_ACCOUNT_TYPE",
                        message = "Store product $productId supports ${detailDto.supportedCustomerTypes.joinToString()} accounts, not ${caller.workspaceType}",
                    ),
                )
                return
            }

            // Any one of five signals marks a product as third-party marketplace. The id prefixes
            // are case-insensitive, so "Store-MKT-x" also matches.
            val isMarketplaceThirdPartyProduct = detailDto.storeCategory.equals("MARKETPLACE_AGENT", ignoreCase = true) ||
                detailDto.productKind.equals("MARKETPLACE_AGENT", ignoreCase = true) ||
                detailDto.publisherType.equals("THIRD_PARTY_DEVELOPER", ignoreCase = true) ||
                detailDto.productId.startsWith("mkt-", ignoreCase = true) ||
                detailDto.productId.startsWith("store-mkt-", ignoreCase = true)
                
            // Marketplace products need all three flags true. Otherwise the gate code from the
            // product is reported, with a fixed code when it is null.
            if (isMarketplaceThirdPartyProduct && (!detailDto.mission12FinancialControlsPassed || !detailDto.checkoutEnabled || !detailDto.checkoutAvailable)) {
                call.response.status(HttpStatusCode.UnprocessableEntity)
                call.respond(
                    ErrorResponse(
                        code = "MARKETPLACE_COMMERCIAL_CHECKOUT_GATED_M12",
                        message = "Third-party marketplace agent checkout is gated until Mission 12 financial controls pass (${detailDto.financialGateCode ?: "MISSION_12_FINANCIAL_CONTROLS_REQUIRED"})",
                    ),
                )
                return
            }

            // Applies to every product. Availability is compared by exact, case-sensitive set
            // membership, so "published" in lower case fails.
            if (detailDto.previewOnly || !detailDto.checkoutAvailable || detailDto.availability !in setOf("PUBLISHED", "AVAILABLE")) {
                call.response.status(HttpStatusCode.UnprocessableEntity)
                call.respond(
                    ErrorResponse(
                        code = "STORE_PRODUCT_NOT_AVAILABLE_FOR_PURCHASE",
                        message = "Store product $productId is preview-only or has a proposed price and is not enabled for checkout",
                    ),
                )
                return
            }

            val nonSellableLicenceStatuses = setOf("NONE", "UNLICENSED", "EXPIRED", "REVOKED", "SUSPENDED", "INACTIVE", "MISSING")
            // The workspace status is uppercased before lookup. A null status yields null, which
            // is not in the set, so a missing status alone does not block.
            val workspacePlatformLicenceMissing = caller.workspace.licenceStatus?.uppercase(Locale.ROOT) in nonSellableLicenceStatuses
            
            // Only products that require a platform licence are checked. They fail if the Control
            // Plane reports the licence unsatisfied or the workspace status is non-sellable.
            if (detailDto.requiresActivePlatformLicence && (!detailDto.activePlatformLicenceSatisfied || workspacePlatformLicenceMissing)) {
                call.response.status(HttpStatusCode.UnprocessableEntity)
                val platformLicenceWarning = detailDto.platformLicenceWarning 
                    ?: "Store product $productId requires an active COLTER platform licence in addition to the agent purchase."
                call.respond(
                    ErrorResponse(
                        code = "ADDITIONAL_PLATFORM_LICENCE_REQUIRED",
                        message = platformLicenceWarning,
                    ),
                )
                return
            }

            // The first non-null of the verified effective price, the product price and the price
            // amount is used.
            val verifiedEffectivePriceMinor = detailDto.verifiedEffectivePriceMinor ?: detailDto.priceMinor ?: detailDto.price.amountMinor
            // The offer is free if the resolved price is exactly 0 or any billing or kind label
            // says FREE. A null price with no FREE label is treated as paid.
            val isFreeOffer = (verifiedEffectivePriceMinor != null && verifiedEffectivePriceMinor == 0L) ||
                detailDto.billingModel.equals("FREE", ignoreCase = true) ||
                detailDto.billingFrequency.equals("FREE", ignoreCase = true) ||
                detailDto.productKind.equals("FREE_AGENT", ignoreCase = true)

            // The platform is resolved from both the call and the request field, and the result is
            // passed into channel validation and later into the body.
            val platformRes = resolveStoreDevicePlatform(call, request.devicePlatform)
            // A blank or absent channel becomes null, and others are trimmed and uppercased, so "
            // apple " becomes "APPLE".
            val normalizedPaymentChannel = request.paymentChannel?.trim()?.takeIf { it.isNotBlank() }?.uppercase(Locale.ROOT)

            val effectiveVerificationReceiptId = request.effectiveVerificationReceiptId
            // A non-blank billing model in the request overrides the product's model. If both are
            // blank the value is null, and the product's billingFrequency is used for validation
            // only.
            val effectiveBillingModel = request.billingModel?.trim()?.takeIf { it.isNotBlank() } ?: detailDto.billingModel.takeIf { it.isNotBlank() }
            val billingFrequencyOrModel = effectiveBillingModel ?: detailDto.billingFrequency
            val channelValidation = validateAndResolveStorePaymentChannel(
                platformRes = platformRes,
                rawPaymentChannel = normalizedPaymentChannel,
                isFreeOffer = isFreeOffer,
                verificationReceiptId = effectiveVerificationReceiptId,
                billingModelOrCycle = billingFrequencyOrModel
            )
            
            // Rejection requires both an error status and an error response. Otherwise validation
            // is taken as successful.
            if (channelValidation.errorStatus != null && channelValidation.errorResponse != null) {
                call.response.status(channelValidation.errorStatus)
                call.respond(channelValidation.errorResponse)
                return
            }

            val resolvedDevicePlatform = platformRes.platform
            // The channel sent upstream comes from validation, not from the raw request value.
            val effectivePaymentChannel = channelValidation.resolvedPaymentChannel!!

            // Individual purchases are capped at one seat. Because this runs after channel
            // validation, a bad channel is reported before a bad seat count.
            if (caller.workspaceType == StoreWorkspaceCustomerType.INDIVIDUAL && effectiveSeats > 1) {
                call.response.status(HttpStatusCode.UnprocessableEntity)
                call.respond(
                    ErrorResponse(
                        code = "INVALID_INDIVIDUAL_SEAT_COUNT",
                        message = "Individual workspace store purchases are single-workspace licences and cannot request multiple seats",
                    ),
                )
                return
            }

            // Disclosure is required when either list is non-empty, and then both acceptance flags
            // must be true.
            val requiresDisclosure = detailDto.prerequisites.isNotEmpty() || detailDto.unsupportedUseDisclosures.isNotEmpty()
            if (requiresDisclosure && (!effectivePrerequisitesAccepted || !request.disclosedUnsupportedUseAccepted)) {
                call.response.status(HttpStatusCode.UnprocessableEntity)
                call.respond(
                    ErrorResponse(
                        code = "PREREQUISITE_DISCLOSURE_REQUIRED",
                        message = "Prerequisites and unsupported-use disclosures must be accepted before purchasing $productId",
                    ),
                )
                return
            }

            // Fall back to a generated key when the request carries no usable idempotency key
            val resolvedIdempotencyKey = request.idempotencyKey?.trim()?.takeIf { it.isNotBlank() } ?: call.agentStoreIdempotencyKey()
            val effectiveExpectedProductVersion = request.effectiveExpectedProductVersion

            val effectiveTargetGroupId = request.targetGroupId?.trim()?.takeIf { it.isNotBlank() }
            val effectiveTargetDepartmentId = request.targetDepartmentId?.trim()?.takeIf { it.isNotBlank() }

            // Builds the canonical body sent to the Control Plane. Optional fields are omitted
            // when null rather than sent as JSON null.
            val cpBody = agentStoreJson.encodeToString(JsonObject.serializer(), buildJsonObject {
                put("productId", productId)
                // Sent as the conjunction of both flags, so it is false whenever unsupported use
                // was not accepted, even for products with no disclosures.
                put("prerequisitesAccepted", effectivePrerequisitesAccepted && request.disclosedUnsupportedUseAccepted)
                put("disclosedUnsupportedUseAccepted", request.disclosedUnsupportedUseAccepted)
                put("seatQuantity", effectiveSeats)
                effectiveSettlementReference?.let { put("settlementReference", it) }
                put("sandboxPurchase", request.sandboxPurchase)
                put("paymentChannel", effectivePaymentChannel)
                effectiveVerificationReceiptId?.let { put("verificationReceiptId", it) }
                effectiveExpectedProductVersion?.let { put("expectedProductVersion", it) }
                resolvedDevicePlatform?.let { put("devicePlatform", it) }
                put("idempotencyKey", resolvedIdempotencyKey)
                // The same billing value is sent under both billingModel and billingCycle.
                effectiveBillingModel?.let {
                    put("billingModel", it)
                    put("billingCycle", it)
                }
                effectiveTargetGroupId?.let { put("targetGroupId", it) }
                effectiveTargetDepartmentId?.let { put("targetDepartmentId", it) }
                // An empty member list is omitted rather than sent as an empty array.
                if (request.assignedMemberIds.isNotEmpty()) {
                    put("assignedMemberIds", JsonArray(request.assignedMemberIds.map { JsonPrimitive(it) }))
                }
            })

            // The same idempotency key is sent both in the body and as a separate argument, so a
            // retried request reuses one key.
            when (val cpResult = coordinator.forwardAgentStoreControlPlaneRequest(
                method = AgentStoreProxyMethod.POST,
                controlPlanePath = "/tenants/${caller.workspace.tenantId}/agent-store/purchases",
                hostedCaller = caller.hostedCaller,
                correlationId = call.agentStoreCorrelationId(),
                canonicalJsonBody = cpBody,
                idempotencyKey = resolvedIdempotencyKey,
            )) {
                is AccountAuthControlPlaneResult.Failure -> {
                    // Failures on the POST are relayed exactly like failures on the product GET.
                    call.response.status(HttpStatusCode.fromValue(cpResult.status))
                    call.respond(ErrorResponse(code = cpResult.code, message = cpResult.message))
                    return
                }
                is AccountAuthControlPlaneResult.Success -> {
                    val cpBodyResult = cpResult.value
                    if (cpBodyResult.status in 200..299) {
                        // Malformed JSON or a non-object body yields null here and then ends in
                        // 502, not in an exception.
                        val purchaseObj = runCatching {
                            agentStoreJson.parseToJsonElement(cpBodyResult.body).jsonObject
                        }.getOrNull()
                        // The record may be wrapped in a "purchase" object or returned at the top level
                        val record = if (purchaseObj != null) {
                            val purchaseJson = purchaseObj["purchase"] as? JsonObject ?: purchaseObj
                            // The record is checked against the caller's tenant. The account id
                            // and workspace type are supplied as defaults for fields the Control
                            // Plane leaves out.
                            parsePurchaseRecord(
                                obj = purchaseJson,
                                expectedTenantId = caller.workspace.tenantId,
                                defaultAccountId = caller.accountId,
                                defaultWorkspaceType = caller.workspaceType,
                            )
                        } else null
                        
                        if (record == null) {
                            call.response.status(HttpStatusCode.BadGateway)
                            call.respond(
                                ErrorResponse(
                                    code = "CONTROL_PLANE_UNSAFE_RESPONSE",
                                    message = "Control Plane returned an invalid purchase record",
                                ),
                            )
                            return
                        }
                        // The Control Plane's own 2xx status is relayed, so for example a 201
                        // stays 201.
                        call.response.status(HttpStatusCode.fromValue(cpBodyResult.status))
                        call.respond(record)
                        return
                    } else {
                        // A non-2xx purchase answer is parsed into an error with its own status,
                        // as for the product GET.
                        val failure = parseControlPlaneError(cpBodyResult)
                        call.response.status(HttpStatusCode.fromValue(failure.status))
                        call.respond(ErrorResponse(code = failure.code, message = failure.message))
                        return
                    }
                }
            }
        }
    }
}
