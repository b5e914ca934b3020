package app.host.commercial

import app.host.account.AccountAuthCoordinator
import app.host.account.HostedAssessmentPortalAnchorStatus
import app.host.account.HostedAssessmentPortalSessionAnchor
import app.host.account.HostedAssessmentPortalSessionAnchorRepository
import app.host.agent.AgentService
import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.host.executive.ExecutiveService
import app.host.executive.ModelRoutingService
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * JSON configuration shared by the COLTER Agent Store payload parsing.
 */
internal val agentStoreJson: Json = Json { configureAgentStoreJson(this) }

private fun AccountAuthCoordinator.readHostedSessionAnchor(
    hostedCaller: HostedStoreCaller,
    organisationContext: String
): HostedAssessmentPortalSessionAnchor? {
    // Any failure here, such as a missing field, denied reflective access or an exception from the
    // repository, becomes null, so callers see it as having no anchor.
    return runCatching {
        // The anchor repository is a private member of the coordinator, so it is read via reflection.
        val repositoryField = AccountAuthCoordinator::class.java
            .getDeclaredField("hostedPortalAnchors")
        repositoryField.isAccessible = true
        val repository = repositoryField.get(this)
            as? HostedAssessmentPortalSessionAnchorRepository
            ?: return null
        // Only one casing of the "Bearer " prefix is stripped before the remaining token is hashed
        // as the browser session id.
        val browserSessionId = hostedCaller.authorizationHeader
            .removePrefix("Bearer ")
            .removePrefix("bearer ")
            .trim()
        // The user key is the SHA-256 of issuer and userId joined by U+001F, so issuer "a" with
        // user "bc" hashes differently from "ab" with "c". Only an ACTIVE anchor is returned; any
        // other status gives null.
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

private fun AccountAuthCoordinator.readHostedAnchorAccountId(
    hostedCaller: HostedStoreCaller,
    tenantId: String
): String? {
    // The tenant-specific anchor wins; the "__platform__" context is consulted only when it yields
    // no account id.
    return readHostedSessionAnchor(hostedCaller, tenantId)?.accountId
        ?: readHostedSessionAnchor(
            hostedCaller = hostedCaller,
            organisationContext = "__platform__"
        )?.accountId
}


private fun buildEnrichedCatalogueResponse(
    rawBody: String,
    caller: VerifiedStoreCallerContext,
    requestedSurface: String,
    executiveService: ExecutiveService,
    agentService: AgentService?,
    modelRoutingService: ModelRoutingService,
    commerciallyActivatedProductIds: Set<String>
): AgentStoreCatalogueResponseDto? {
    val parsed = runCatching { agentStoreJson.parseToJsonElement(rawBody) }.getOrNull() ?: return null
    val productsArray: JsonArray = when (parsed) {
        is JsonArray -> parsed
        is JsonObject -> {
            val cpTenantId = parsed.optString("tenantId") ?: parsed.optString("workspaceId")
            // A payload naming a different tenant or workspace is rejected. A payload with neither
            // field is accepted.
            if (cpTenantId != null && cpTenantId != caller.workspace.tenantId) return null
            // An object without a "products" array yields a catalogue containing only preview
            // entries.
            parsed["products"] as? JsonArray ?: JsonArray(emptyList())
        }
        else -> return null
    }
    val products = mutableListOf<AgentStoreProductDto>()
    val assessmentProductIds = mutableListOf<String>()
    val hostingProductIds = mutableListOf<String>()
    val privateWorkspaceProductIds = mutableListOf<String>()
    productsArray.forEach { element ->
        val obj = element as? JsonObject ?: return@forEach
        val productId = obj.optString("productId").orEmpty()
        val category = obj.optString("category")?.uppercase()
        val storeCategory = obj.optString("storeCategory")?.uppercase()
        val publisher = obj.optString("publisher")?.uppercase()
        // Branch order decides overlaps: productId "assessment-x" with category
        // HOSTING_SUBSCRIPTION counts as an assessment. Products in these three categories never
        // enter the product list; only their ids are kept for the boundary entries.
        when {
            category == "ASSESSMENT_ONE_TIME" ||
                storeCategory == "ASSESSMENT_ONE_TIME" ||
                productId.startsWith("assessment-") -> {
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
                // A single store product that fails to parse makes the whole catalogue null rather
                // than being skipped.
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
    // Ids are lowercased on both sides so a case difference never adds a duplicate preview entry.
    val representedCanonicalIds = products
        .flatMap { it.coveredCanonicalAgentIds + it.canonicalAgentId }
        .map(String::lowercase)
        .toSet()
    // Canonical executives not covered by any hosted product get a preview-only entry.
    CanonicalExecutiveRuntimeRegistry.definitions.forEach { definition ->
        if (definition.manifest.id.lowercase() !in representedCanonicalIds) {
            products += buildPreviewOnlyExecutiveProduct(
                definition = definition,
                caller = caller,
                executiveService = executiveService,
                modelRoutingService = modelRoutingService
            )
        }
    }
    // Private agents are listed only for INDIVIDUAL workspaces. A null agentService or a failing
    // list() gives an empty list instead of failing the catalogue.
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
                        marketplaceListed = false,
                        sellable = false,
                        permissions = it.permissions.allowedTools
                    )
                }
        }.getOrDefault(emptyList())
    } else {
        emptyList()
    }

    return AgentStoreCatalogueResponseDto(
        accountId = caller.accountId,
        tenantId = caller.workspace.tenantId,
        workspaceName = caller.workspace.name,
        workspaceType = caller.workspaceType,
        requestedSurface = requestedSurface,
        limitedPreviewOnly = true,
        products = products,
        privateWorkspaceAgents = privateAgents,
        excludedCategoryBoundaries = listOf(
            ExcludedCommercialCategoryBoundaryDto(
                category = StoreCommercialCategory.PRIVATE_WORKSPACE_AGENT,
                included = true,
                endpoint = "/api/agents",
                relatedProductIds = (privateWorkspaceProductIds +
                    privateAgents.map { it.agentId }).distinct(),
                commercialBoundary = "Customer-created custom agents remain private to the creating workspace and are never listed or sold as COLTER store products."
            ),
            ExcludedCommercialCategoryBoundaryDto(
                category = StoreCommercialCategory.ASSESSMENT_ONE_TIME,
                included = true,
                endpoint = "/api/portal/assessments",
                relatedProductIds = assessmentProductIds.distinct(),
                commercialBoundary = "Assessment remains a separate one-time product and is never mixed into recurring COLTER Agent Store subscriptions."
            ),
            ExcludedCommercialCategoryBoundaryDto(
                category = StoreCommercialCategory.HOSTING_SUBSCRIPTION,
                included = true,
                endpoint = "/api/account/hosting",
                relatedProductIds = hostingProductIds.distinct(),
                commercialBoundary = "Hosting remains a separate recurring domain, website, and email subscription and is never mixed into COLTER Agent Store products."
            )
        )
    )
}

internal fun buildEnrichedProductDetailResponse(
    rawBody: String,
    expectedProductId: String,
    caller: VerifiedStoreCallerContext,
    executiveService: ExecutiveService,
    modelRoutingService: ModelRoutingService,
    commerciallyActivatedProductIds: Set<String>
): AgentStoreProductDetailResponseDto? {
    // Malformed JSON or a non-object root yields null, because jsonObject throws and runCatching
    // absorbs it.
    val root = runCatching { agentStoreJson.parseToJsonElement(rawBody).jsonObject }.getOrNull() ?: return null
    val cpTenantId = root.optString("tenantId") ?: root.optString("workspaceId")
    if (cpTenantId != null && cpTenantId != caller.workspace.tenantId) return null
    // The product may be nested under "product" or be the root object itself.
    val productObj = root["product"] as? JsonObject ?: root
    val product = parseAndEnrichStoreProduct(
        obj = productObj,
        caller = caller,
        executiveService = executiveService,
        modelRoutingService = modelRoutingService,
        commerciallyActivatedProductIds = commerciallyActivatedProductIds
    ) ?: return null
    // A response describing a different product than the one requested is discarded.
    if (product.productId != expectedProductId) return null

    // The validation result is reported in the response. A product that fails it is still
    // returned.
    return AgentStoreProductDetailResponseDto(
        accountId = caller.accountId,
        tenantId = caller.workspace.tenantId,
        workspaceType = caller.workspaceType,
        product = product,
        schemaVersion = 16,
        v16ValidationPassed = validate16StoreProductFields(product)
    )
}
