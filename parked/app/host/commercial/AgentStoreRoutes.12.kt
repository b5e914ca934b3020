package app.host.commercial

import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.host.executive.ExecutiveService
import app.host.executive.ModelRoutingService
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Builds a store product from one catalogue JSON object. Returns null when productId is missing,
 * the product is not a store category, the canonical id is blank, the publisher is rejected, or no
 * purpose can be found.
 */
private fun parseAndEnrichStoreProduct(
    obj: JsonObject,
    caller: VerifiedStoreCallerContext,
    executiveService: ExecutiveService,
    modelRoutingService: ModelRoutingService,
    commerciallyActivatedProductIds: Set<String>? = null
): AgentStoreProductDto? {
    val productId = obj.optString("productId") ?: return null
    if (isNonStoreCategoryProductId(productId)) return null
    val canonicalId = (obj.optString("canonicalAgentId")
        ?: obj.optString("executiveId")
        ?: inferCanonicalAgentId(productId)).trim().lowercase()
    if (canonicalId.isBlank()) return null

    val bundledProductIds = obj.optStringList("bundledAgentProductIds")
    // Listed ids and ids inferred from bundled products are normalised and deduplicated. When none
    // remain, the product covers only its own canonical id.
    val coveredIds = (obj.optStringList("coveredCanonicalAgentIds") + bundledProductIds.map { inferCanonicalAgentId(it) })
        .map { it.trim().lowercase() }.filter { it.isNotBlank() }.distinct().ifEmpty { listOf(canonicalId) }
    val def = CanonicalExecutiveRuntimeRegistry.definition(canonicalId)

    val offerObj = obj["commercialOffer"] as? JsonObject
    val explicitStoreCategory = obj.optString("storeCategory") ?: obj.optString("productKind") ?: offerObj?.optString("productKind")
    val explicitProductKind = offerObj?.optString("productKind") ?: obj.optString("productKind")
    val isMarketplacePayload =
        explicitStoreCategory.equals("MARKETPLACE_AGENT", true) ||
            explicitProductKind.equals("MARKETPLACE_AGENT", true) ||
            obj.optString("publisherType").equals("THIRD_PARTY_DEVELOPER", true) ||
            obj.optString("agentOwnershipCategory").equals("THIRD_PARTY_MARKETPLACE_AGENT", true) ||
            obj.optBoolean("isThirdPartyMarketplaceAgent") == true ||
            productId.startsWith("mkt-", ignoreCase = true) ||
            productId.startsWith("store-mkt-", ignoreCase = true)

    // A marketplace payload with no publisher gets an empty name, so the check below rejects it.
    val publisher = obj.optString("publisher") ?: obj.optString("publisherDisplayName")
        ?: if (isMarketplacePayload) "" else "COLTER"
    if (isMarketplacePayload) {
        if (publisher.isBlank() || publisher.equals("CUSTOMER_WORKSPACE", ignoreCase = true)) return null
    } else {
        // A non-marketplace payload with no publisher is checked as COLTER.
        if (!isAcceptedColterPublisher(publisher)) return null
    }

    val purpose = obj.optString("plainEnglishPurpose") ?: obj.optString("purpose")
        ?: obj.optString("description") ?: obj.optString("summary") ?: def?.charter?.purpose ?: return null

    // A missing list, an empty list, or one whose entries all fail to parse means both customer
    // types.
    val customerTypes = (obj["supportedCustomerTypes"] as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        ?.mapNotNull(::parseWorkspaceCustomerType)?.distinct()
        ?.ifEmpty { listOf(StoreWorkspaceCustomerType.INDIVIDUAL, StoreWorkspaceCustomerType.ORGANISATION) }
        ?: listOf(StoreWorkspaceCustomerType.INDIVIDUAL, StoreWorkspaceCustomerType.ORGANISATION)

    val priceObj = obj["price"] as? JsonObject
    // This prefers the verified price. priceMinor below prefers the raw priceMinor keys and uses
    // this value only as a fallback, so the two can differ.
    val verifiedEffectivePriceMinor = obj.optLong("verifiedEffectivePriceMinor") ?: offerObj?.optLong("verifiedEffectivePriceMinor") ?: obj.optLong("priceMinor") ?: offerObj?.optLong("priceMinor") ?: priceObj?.optLong("amountMinor") ?: obj.optLong("priceAmountMinor")
    val priceMinor = obj.optLong("priceMinor") ?: offerObj?.optLong("priceMinor") ?: verifiedEffectivePriceMinor
    val publishedAmountMinor = verifiedEffectivePriceMinor ?: priceMinor
    val currency = obj.optString("currency") ?: offerObj?.optString("currency") ?: priceObj?.optString("currency") ?: "NZD"
    // Availability is uppercased before the set check. With no availability given, any price found
    // makes the product PUBLISHED, and no price makes it PREVIEW_ONLY.
    val publishedAvailability = (obj.optString("availability")?.uppercase()) ?: if (publishedAmountMinor != null) "PUBLISHED" else "PREVIEW_ONLY"
    val publishedAvailable = publishedAvailability in setOf("AVAILABLE", "PUBLISHED")
    val explicitCommercialSalesActivated =
        offerObj?.optBoolean("commercialSalesActivated") ?: obj.optBoolean("commercialSalesActivated") ?: offerObj?.optBoolean("commerciallyActivated") ?: obj.optBoolean("commerciallyActivated")
    // Paid non-marketplace products need to be in the hosted activation allowlist when one is supplied.
    val hostedPaidCommercialActivationAllowed = when {
        isMarketplacePayload -> true
        (publishedAmountMinor ?: 0L) <= 0L -> true
        commerciallyActivatedProductIds == null -> true
        else -> commerciallyActivatedProductIds.contains(productId.lowercase())
    }
    // Only an explicit false blocks sales, not a missing flag. This never applies to marketplace
    // payloads, so this gate and the marketplace gate in financialGateCode cannot both be true.
    val platformManagedPaidCommercialSalesBlocked =
        !isMarketplacePayload && (explicitCommercialSalesActivated == false || !hostedPaidCommercialActivationAllowed)
    // Forcing false here also makes previewOnly true and checkoutEnabled false further down,
    // whatever the payload says.
    val explicitControlPlaneCheckoutEnabled: Boolean? = if (platformManagedPaidCommercialSalesBlocked) {
        false
    } else {
        obj.optBoolean("checkoutEnabled") ?: offerObj?.optBoolean("checkoutEnabled") ?: explicitCommercialSalesActivated ?: priceObj?.optBoolean("checkoutEnabled")
    }

    // A commercialSalesActivated of true at either level also counts as passing the financial
    // controls.
    val mission12FinancialControlsPassed = (offerObj?.optBoolean("mission12FinancialControlsPassed") == true)
        || (offerObj?.optBoolean("commercialSalesActivated") == true)
        || obj.optBoolean("mission12FinancialControlsPassed") == true
        || obj.optBoolean("commercialSalesActivated") == true
    val financialGateCode = when {
        isMarketplacePayload && !mission12FinancialControlsPassed ->
            obj.optString("financialGateCode") ?: offerObj?.optString("financialGateCode") ?: "MISSION_12_FINANCIAL_CONTROLS_REQUIRED"
        platformManagedPaidCommercialSalesBlocked ->
            obj.optString("financialGateCode") ?: offerObj?.optString("financialGateCode") ?: "COMMERCIAL_CHECKOUT_NOT_ACTIVATED"
        else -> obj.optString("financialGateCode") ?: offerObj?.optString("financialGateCode")
    }
    // A blocked product is always PROPOSED_PRICE, even if the payload gives its own
    // commercialStatus.
    val commercialStatus = when {
        platformManagedPaidCommercialSalesBlocked -> "PROPOSED_PRICE"
        else -> priceObj?.optString("commercialStatus") ?: obj.optString("commercialStatus") ?: offerObj?.optString("commercialStatus")
            ?: when {
                isMarketplacePayload && !mission12FinancialControlsPassed -> "GATED_MISSION_12_FINANCIAL_CONTROLS"
                // Without an explicit checkout flag, having any price is enough for ACTIVE_PRICE.
                publishedAvailable && (explicitControlPlaneCheckoutEnabled ?: (publishedAmountMinor != null)) -> "ACTIVE_PRICE"
                else -> "PROPOSED_PRICE"
            }
    }
    // For marketplace payloads, preview depends only on availability. Commercial status and the
    // checkout flag do not count here.
    val previewOnly = if (isMarketplacePayload) !publishedAvailable else {
        !publishedAvailable || commercialStatus.equals("PROPOSED_PRICE", true) || explicitControlPlaneCheckoutEnabled == false
    }
    val checkoutEnabled = if (isMarketplacePayload) {
        // Marketplace checkout needs the product published, the financial controls passed, and
        // checkout not explicitly turned off.
        publishedAvailable && mission12FinancialControlsPassed && (explicitControlPlaneCheckoutEnabled ?: true)
    } else {
        !previewOnly && (explicitControlPlaneCheckoutEnabled ?: true)
    }

    // A payload displayPrice wins even for preview-only products. Otherwise the amount is split
    // into units and cents, so 1999 gives "NZD 19.99" and 5 gives "NZD 0.05".
    val displayPrice = priceObj?.optString("displayPrice") ?: when {
        previewOnly -> "Preview only (proposed price)"
        publishedAmountMinor == null -> "Preview only (proposed price)"
        publishedAmountMinor == 0L -> "Free"
        else -> "$currency ${publishedAmountMinor / 100}.${(publishedAmountMinor % 100).toString().padStart(2, '0')}"
    }
    val frequency = obj.optString("billingFrequency") ?: offerObj?.optString("billingFrequency")
        ?: if (publishedAmountMinor == 0L) "FREE" else "MONTHLY"
    val prerequisites = obj.optStringList("prerequisites")
    val unsupportedUseDisclosures = obj.optStringList("unsupportedUseDisclosures")
    val rawUnlockedTools = obj.optStringList("includedTools").ifEmpty { obj.optStringList("allowedTools") }.ifEmpty { obj.optStringList("declaredTools") }
        .ifEmpty { def?.manifest?.toolPermissions?.allowedTools ?: emptyList() }
    // Marketplace products that declare no tools and have no registry definition get
    // knowledge.search as their only tool.
    val unlockedTools = rawUnlockedTools.ifEmpty { if (isMarketplacePayload) listOf("knowledge.search") else emptyList() }

    val limitsObj = obj["usageLimits"] as? JsonObject
    val offerLimitsObj = offerObj?.get("usageLimits") as? JsonObject
    // Without payload or registry limits, the defaults are 250 turns and 1,000,000 tokens a month.
    val monthlyTurns = limitsObj?.optInt("monthlyTurns") ?: offerLimitsObj?.optInt("monthlyTurns") ?: 250
    val monthlyTokenAllowance = limitsObj?.optLong("monthlyTokenAllowance") ?: limitsObj?.optLong("monthlyTokens") ?: offerLimitsObj?.optLong("monthlyTokenAllowance") ?: offerLimitsObj?.optLong("monthlyTokens") ?: def?.manifest?.budget?.executiveBudget?.maxTotalTokens ?: 1_000_000L
    val maxMonthlySpendMinor = limitsObj?.optInt("maxMonthlySpendMinor") ?: offerLimitsObj?.optInt("maxMonthlySpendMinor")

    val readiness = buildExecutiveReadiness(canonicalId, coveredIds, unlockedTools, executiveService, modelRoutingService)
    // Falls back to the readiness default model plus its escalation models, then to a placeholder
    // id.
    val modelCompatibility = obj.optStringList("modelCompatibility").ifEmpty { (listOfNotNull(readiness.defaultModelId) + readiness.escalationModelIds).distinct() }.ifEmpty { listOf("cheapest-capable-default") }
    val integrationRequirements = obj.optStringList("integrationRequirements").ifEmpty { listOf("COLTER_CONTROL_PLANE_ENTITLEMENT_GATE") }
    // This compares the whole list. Only a single-type list gets a specific scope, and both types
    // in any order fall through to the combined scope.
    val license = obj.optString("licenceScope") ?: when (customerTypes) {
        listOf(StoreWorkspaceCustomerType.INDIVIDUAL) -> "INDIVIDUAL_WORKSPACE"
        listOf(StoreWorkspaceCustomerType.ORGANISATION) -> "ORGANISATION_ASSIGNED_SEAT"
        else -> "INDIVIDUAL_WORKSPACE_OR_ORGANISATION_ASSIGNED_SEAT"
    }
    val bundledAgentProductIds = obj.optStringList("bundledAgentProductIds")
    // Marketplace payloads are always MARKETPLACE_AGENT, whatever category they give.
    val storeCategory = if (isMarketplacePayload) "MARKETPLACE_AGENT" else explicitStoreCategory ?: if (coveredIds.size <= 1 && !productId.contains("bundle")) "EXECUTIVE_AGENT" else "BUNDLE"
    val billingModel = offerObj?.optString("billingModel") ?: obj.optString("billingModel") ?: when {
        publishedAmountMinor == 0L || frequency.equals("FREE", true) -> "FREE"
        frequency.equals("ONE_TIME", true) -> "ONE_TIME"
        frequency.equals("ANNUAL", true) || frequency.equals("YEARLY", true) || frequency.equals("ANNUAL_SUBSCRIPTION", true) -> "ANNUAL_SUBSCRIPTION"
        else -> "MONTHLY_SUBSCRIPTION"
    }
    val requiresActivePlatformLicence = offerObj?.optBoolean("requiresActivePlatformLicence") ?: obj.optBoolean("requiresActivePlatformLicence") ?: false
    // A null licence status is not in the set, so it does not count as missing.
    val workspaceLicenceMissing = setOf("NONE", "UNLICENSED", "EXPIRED", "REVOKED", "SUSPENDED", "INACTIVE", "MISSING").contains(caller.workspace.licenceStatus?.uppercase())
    // Explicit payload flags win. The workspace licence is consulted only when a platform licence
    // is required, and otherwise this is true.
    val activePlatformLicenceSatisfied = obj.optBoolean("activePlatformLicenceSatisfied") ?: obj.optBoolean("hasActivePlatformLicence") ?: offerObj?.optBoolean("activePlatformLicenceSatisfied") ?: offerObj?.optBoolean("hasActivePlatformLicence") ?: if (requiresActivePlatformLicence) !workspaceLicenceMissing else true
    val usagePackObj = obj["optionalUsagePackage"] as? JsonObject ?: obj["usagePackage"] as? JsonObject
        ?: offerObj?.get("optionalUsagePackage") as? JsonObject ?: offerObj?.get("usagePackage") as? JsonObject

    // Non-marketplace products always report COLTER as publisher, while publisherDisplayName keeps
    // the payload name.
    return AgentStoreProductDto(
        productId = productId,
        name = obj.optString("name") ?: obj.optString("displayName") ?: def?.manifest?.name ?: productId,
        storeCategory = storeCategory,
        canonicalAgentId = canonicalId,
        publisher = if (isMarketplacePayload) publisher else "COLTER",
        publisherType = if (isMarketplacePayload) "THIRD_PARTY_DEVELOPER" else obj.optString("publisherType") ?: "COLTER",
        publisherDisplayName = publisher,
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
        commercialCategory = StoreCommercialCategory.COLTER_STORE_PRODUCT,
        productKind = if (explicitProductKind != null && !explicitProductKind.equals("MARKETPLACE_AGENT", true)) explicitProductKind else if (coveredIds.size <= 1 && !productId.contains("bundle", ignoreCase = true) && !storeCategory.equals("BUNDLE", ignoreCase = true) && !storeCategory.equals("TOOL_BUNDLE", ignoreCase = true)) {
            if (publishedAmountMinor == 0L || billingModel.equals("FREE", true) || frequency.equals("FREE", true)) "FREE_AGENT" else "PAID_AGENT"
        } else "TOOL_BUNDLE",
        billingModel = billingModel,
        requiresActivePlatformLicence = requiresActivePlatformLicence,
        activePlatformLicenceSatisfied = activePlatformLicenceSatisfied,
        platformLicenceWarning = obj.optString("platformLicenceWarning") ?: offerObj?.optString("platformLicenceWarning") ?: if (requiresActivePlatformLicence && !activePlatformLicenceSatisfied) "This marketplace product requires an active COLTER platform licence in addition to the agent purchase." else null,
        confidentialityNoticeRequired = false,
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
        effectiveCommissionBps = offerObj?.optInt("effectiveCommissionBps") ?: offerObj?.optInt("commissionBps") ?: obj.optInt("effectiveCommissionBps") ?: obj.optInt("commissionBps"),
        coveredCanonicalAgentIds = coveredIds,
        unsupportedUseDisclosures = unsupportedUseDisclosures,
        purchaseEligible = checkoutEnabled && caller.workspaceType in customerTypes,
        previewOnly = previewOnly,
        isEntitledForCaller = caller.workspaceType in customerTypes,
        executiveReadiness = readiness,
    )
}
