package app.host.commercial

import app.host.executive.CanonicalExecutiveRuntimeDefinition
import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.host.executive.ExecutiveService
import app.host.executive.ModelRoutingService
import app.shared.domain.CompanyRiskClass
import app.shared.domain.WorkItemKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Unknown keys are ignored, so extra fields in purchase payloads do not fail parsing.
 */
internal val agentStoreJson: Json = Json { ignoreUnknownKeys = true }

private fun buildPreviewOnlyExecutiveProduct(
    definition: CanonicalExecutiveRuntimeDefinition,
    caller: VerifiedStoreCallerContext,
    executiveService: ExecutiveService?,
    modelRoutingService: ModelRoutingService,
): AgentStoreProductDto {
    // Lowercased once so every derived id agrees. For "CFO", productId is "colter-executive-cfo"
    // and colterAgentId is "EXECUTIVE_CFO".
    val agentId = definition.manifest.id.lowercase()
    // The manifest's own tools are passed as included tools. When that list is empty, readiness
    // falls back to the declared tools.
    val readiness = buildExecutiveReadiness(
        canonicalAgentId = agentId,
        coveredAgentIds = listOf(agentId),
        includedTools = definition.manifest.toolPermissions.allowedTools,
        executiveService = executiveService,
        modelRoutingService = modelRoutingService,
    )
    // The price has no amount and checkout is off, so this product can never be bought from the
    // preview. A manifest version of 2 becomes productVersion "2.0.0".
    return AgentStoreProductDto(
        productId = "colter-executive-$agentId",
        productName = definition.manifest.name,
        productCategory = "EXECUTIVE_AGENT",
        canonicalAgentId = agentId,
        publisher = "COLTER",
        colterAgentId = "EXECUTIVE_" + agentId.uppercase(),
        purpose = definition.charter.purpose,
        description = definition.charter.purpose,
        supportedCustomerTypes = listOf(
            StoreWorkspaceCustomerType.INDIVIDUAL,
            StoreWorkspaceCustomerType.ORGANISATION,
        ),
        price = AgentStorePriceDto(
            amountCents = null,
            currency = "NZD",
            displayPrice = "Preview only (proposed price)",
            status = "PROPOSED_PRICE",
            checkoutAvailable = false,
        ),
        currencyOrSeatModel = "NZD",
        billingFrequency = "MONTHLY",
        requiredService = listOf("Approved active commercial catalogue price required before checkout"),
        includedTools = readiness.unlockedTools,
        includedIntegrations = emptyList(),
        usageLimits = AgentStoreUsageLimitsDto(
            monthlyTurns = 200,
            monthlyTokenAllowance = definition.manifest.budget.executiveBudget.maxTotalTokens,
            overagePolicy = null,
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
        showHostedSubscriptionPlans = false,
        requiresColterHostedSubscription = false,
        requiresCustomerOwnedProvider = false,
        coveredAgentIds = listOf(agentId),
        previewNotices = listOf("Internal executive identity does not grant store checkout availability until an active store price is approved."),
        entitlementState = "NOT_PURCHASED",
        productCatalogCategory = StoreCommercialCategory.COLTER_STORE_PRODUCT,
        agentProfileKind = "EXECUTIVE_AGENT",
        executiveReadiness = readiness,
        inferenceLicenceOptional = true,
        inferenceLicenceRequired = false,
        requiresActiveHostedSubscription = caller.workspaceType in setOf(
            StoreWorkspaceCustomerType.INDIVIDUAL,
            StoreWorkspaceCustomerType.ORGANISATION,
        ),
    )
}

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
        // A failed or absent service load yields null, which falls through to the registry
        // charter.
        runCatching { executiveService?.loadCharter(agentId, it.charterRef) }.getOrNull()
    } ?: definition?.charter
    // Covered ids are looked up exactly as given; only `canonicalAgentId` is trimmed and
    // lowercased.
    val mappedDefinitions = coveredAgentIds.mapNotNull(CanonicalExecutiveRuntimeRegistry::definition)
    val declaredTools = (
        listOfNotNull(manifest?.toolPermissions?.allowedTools) +
            mappedDefinitions.map { it.manifest.toolPermissions.allowedTools }
    ).flatten().distinct()
    // A non-empty `includedTools` replaces the declared tools, after deduplication. Only an empty
    // list falls back to the union of the manifest's and mapped agents' tools.
    val unlockedTools = includedTools
        .takeIf { it.isNotEmpty() }
        ?.distinct()
        ?: declaredTools
    // Routing is only attempted for a registered executive. A thrown failure leaves it null, so
    // the model fields below fall back to the manifest's model policy.
    val routing = manifest?.let {
        runCatching {
            modelRoutingService.resolve(
                executiveId = agentId,
                workKind = WorkItemKind.ANALYSIS,
                riskClass = CompanyRiskClass.MEDIUM,
            )
        }.getOrNull()
    }
    return AgentStoreExecutiveReadinessDto(
        canonicalAgentId = agentId,
        executiveRuntimeBacked = manifest != null,
        executiveName = manifest?.name,
        executiveTitle = manifest?.title,
        executiveDepartment = manifest?.department,
        executiveClassification = manifest?.classification?.name,
        charterPurpose = charter?.purpose,
        charterRef = manifest?.charterRef,
        memoryPermissionsDeclared = manifest != null || mappedDefinitions.isNotEmpty(),
        skillDependencies = manifest?.skillBindings?.map { it.skillId }.orEmpty(),
        declaredTools = declaredTools,
        unlockedTools = unlockedTools,
        modelPolicyAvailable = routing != null || manifest?.modelPolicy != null,
        defaultModelId = routing?.modelId ?: manifest?.modelPolicy?.defaultModelId,
        escalationModelIds = routing?.escalationModelIds
            ?: manifest?.modelPolicy?.escalationModelIds.orEmpty(),
        routingStrategy = manifest?.modelPolicy?.routingStrategy?.name,
        mappedAgentIds = mappedDefinitions.map { it.manifest.id },
    )
}

/**
 * True only when every listed field is populated. This also requires a positive token allowance
 * and `unlimitedInferenceAllowed` to be false, so a product with no unlocked tools fails.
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
    // A bare JSON array is taken as the purchase list with no tenant check. Any other non-object
    // root, or unparseable text, returns null.
    val root = runCatching { agentStoreJson.parseToJsonElement(rawBody) }.getOrNull() ?: return null
    val purchasesNode = when (root) {
        is JsonArray -> root
        is JsonObject -> {
            val tenantField = root.optString("tenantId") ?: root.optString("workspaceId")
            // `tenantId` takes precedence over `workspaceId`. A body carrying neither is accepted,
            // and any mismatch rejects the whole payload.
            if (tenantField != null && tenantField != expectedTenantId) return null
            // An object without a `purchases` array yields an empty list, not null.
            root["purchases"] as? JsonArray ?: JsonArray(emptyList())
        }
        else -> return null
    }
    // The `return null` inside this lambda exits parsePurchasesPayload itself, so one non-object
    // element or one unparseable record rejects the whole payload rather than being skipped.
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
