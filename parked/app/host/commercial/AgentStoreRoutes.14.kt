package app.host.commercial

import app.host.executive.CanonicalExecutiveRuntimeRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Lenient parsing with unknown keys ignored lets upstream bodies carry extra or loosely quoted
 * fields.
 */
private val agentStoreJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    prettyPrint = false
    encodeDefaults = true
    explicitNulls = false
}

internal fun parsePurchaseRecord(
    obj: JsonObject,
    expectedTenantId: String,
    defaultAccountId: String,
    defaultWorkspaceType: StoreWorkspaceCustomerType,
): AgentStorePurchaseRecordDto? {
    // A record with no tenantId or workspaceId is taken as belonging to the expected tenant.
    val tenantId = obj.optString("tenantId") ?: obj.optString("workspaceId") ?: expectedTenantId
    if (tenantId != expectedTenantId) return null
    val purchaseId = obj.optString("purchaseId") ?: return null
    val productId = obj.optString("productId") ?: return null
    val unlockedProductIds = obj.optStringList("unlockedAgentProductIds").ifEmpty { listOf(productId) }
    val canonicalAgentId = (obj.optString("canonicalAgentId") ?: inferCanonicalAgentId(productId)).trim().lowercase()
    // This merges the explicit covered ids with ids inferred from every unlocked product, trimmed,
    // lowercased and de-duplicated. The fallback applies only if all of these are blank.
    val coveredCanonicalAgentIds = (obj.optStringList("coveredCanonicalAgentIds") +
        unlockedProductIds.map { inferCanonicalAgentId(it) })
        .map { it.trim().lowercase() }
        .filter { it.isNotBlank() }
        .distinct()
        .ifEmpty { listOf(canonicalAgentId) }
    val definition = CanonicalExecutiveRuntimeRegistry.definition(canonicalAgentId)
    val unlockedToolIds = obj.optStringList("unlockedToolIds")
    // Tools fall back in order: includedTools, then unlockedToolIds, then the registry manifest's
    // allowed tools, then empty.
    val includedTools = obj.optStringList("includedTools").ifEmpty { unlockedToolIds }
        .ifEmpty { definition?.manifest?.toolPermissions?.allowedTools.orEmpty() }
    // With no explicit unlockedToolIds, this mirrors includedTools.
    val effectiveUnlockedToolIds = unlockedToolIds.ifEmpty { includedTools }
    // usageLimitsSnapshot takes precedence over usageLimits. Each limit falls back on its own.
    val usageLimitsJson = (obj["usageLimitsSnapshot"] as? JsonObject) ?: (obj["usageLimits"] as? JsonObject)
    val usage = AgentStoreUsageLimitsDto(
        monthlyTurns = usageLimitsJson?.optInt("monthlyTurns") ?: 250,
        monthlyTokenAllowance = usageLimitsJson?.optLong("monthlyTokenAllowance")
            ?: definition?.manifest?.budget?.executiveBudget?.maxTotalTokens
            ?: 1_000_000,
        maxMonthlySpendMinor = usageLimitsJson?.optInt("maxMonthlySpendMinor"),
        unlimitedInferenceAllowed = usageLimitsJson?.optBoolean("unlimitedInferenceAllowed") ?: false,
    )
    // valueOf throws on an unknown name. Any unknown or missing category becomes
    // COLTER_STORE_PRODUCT.
    val category = runCatching {
        obj.optString("category")?.uppercase()?.let { StoreCommercialCategory.valueOf(it) }
            ?: StoreCommercialCategory.COLTER_STORE_PRODUCT
    }.getOrDefault(StoreCommercialCategory.COLTER_STORE_PRODUCT)
    val workspaceCustomerType = parseWorkspaceCustomerType(
        obj.optString("customerType") ?: obj.optString("workspaceType")
    ) ?: defaultWorkspaceType
    // A missing price leaves this null, which counts as paid below. So no price plus MONTHLY gives
    // PAID_AGENT. Billing "free" in any case gives FREE_AGENT.
    val verifiedPriceMinor = obj.optLong("verifiedPriceMinor") ?: obj.optLong("priceMinor")
    val billingFrequency = obj.optString("billingFrequency") ?: "MONTHLY"
    // A record counts as paid unless its price is explicitly zero or it is billed as FREE.
    val isPaid = verifiedPriceMinor != 0L && !billingFrequency.equals("FREE", true)
    return AgentStorePurchaseRecordDto(
        purchaseId = purchaseId,
        tenantId = tenantId,
        purchasedByAccountId = obj.optString("purchasedByAccountId")
            ?: obj.optString("accountId")
            ?: defaultAccountId,
        accountId = obj.optString("purchasedByAccountId")
            ?: obj.optString("accountId")
            ?: defaultAccountId,
        workspaceCustomerType = workspaceCustomerType,
        workspaceType = workspaceCustomerType.name,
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
        seatLimit = obj.optInt("seatQuantity") ?: obj.optInt("seatCount") ?: 1,
        maxSeats = obj.optInt("seatQuantity") ?: obj.optInt("seatCount") ?: 1,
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

internal fun parseSeatListResponse(
    rawBody: String,
    caller: VerifiedStoreCallerContext,
    expectedProductId: String?,
): AgentStoreSeatListResponseDto? {
    // This parse is used only to read an explicit totalSeats. The body is parsed again below, and
    // a null from there fails the whole response.
    val raw = runCatching { agentStoreJson.parseToJsonElement(rawBody) }.getOrNull() ?: return null
    val explicitTotalSeats = (raw as? JsonObject)?.optInt("totalSeats")
    val seats = parseSeatAssignmentDtos(rawBody, caller.workspace.tenantId, expectedProductId) ?: return null
    // An explicit totalSeats wins. Otherwise the seat count is used with a floor of 1, so an empty
    // seat list reports 1 seat.
    return AgentStoreSeatListResponseDto(
        accountId = caller.accountId,
        tenantId = caller.workspace.tenantId,
        workspaceCustomerType = caller.workspaceType,
        productId = expectedProductId,
        totalSeats = explicitTotalSeats ?: seats.size.coerceAtLeast(1),
        seats = seats,
    )
}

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
            // A wrapper without tenantId or workspaceId is accepted. Only a stated, different
            // tenant is rejected.
            if (wrappedTenantId != null && wrappedTenantId != expectedTenantId) return null
            val wrappedProductId = raw.optString("productId") ?: expectedProductId
            // A missing productId defaults to the expected one and passes. When expectedProductId
            // is null, any stated productId is rejected.
            if (wrappedProductId != expectedProductId) return null
            // Without a seat array, the object itself is taken as a single seat if it names an account.
            (raw["assignedSeats"] as? JsonArray) ?: (raw["seats"] as? JsonArray) ?: JsonArray(
                when {
                    raw.optString("memberAccountId") != null -> listOf(raw)
                    raw.optString("assignedAccountId") != null -> listOf(raw)
                    raw.optString("accountId") != null -> listOf(raw)
                    else -> emptyList()
                }
            )
        }
        else -> return null
    }
    // Each seat's tenant and product fields are set from the expected values, not from the seat's
    // own fields.
    return array.mapNotNull { element ->
        val obj = element as? JsonObject ?: return@mapNotNull null
        val seatTenantId = obj.optString("tenantId") ?: obj.optString("workspaceId")
        // mapNotNull is inline, so this return null exits parseSeatAssignmentDtos. One seat from
        // another tenant, or one with no account id, makes the whole list null. Non-object
        // elements are only skipped.
        if (seatTenantId != null && seatTenantId != expectedTenantId) return null
        val memberAccountId = obj.optString("memberAccountId")
            ?: obj.optString("assignedAccountId")
            ?: obj.optString("accountId")
            ?: return null
        // Without an explicit id, the id is built from the account, e.g. "seat-acc1". Two seats
        // for one account then share an id.
        val seatId = obj.optString("seatAssignmentId") ?: obj.optString("assignmentId") ?: ("seat-" + memberAccountId)
        val atom = AgentStoreSeatAssignmentDto(
            assignmentId = seatId,
            seatAssignmentId = seatId,
            purchaseId = obj.optString("purchaseId"),
            productId = expectedProductId,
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
