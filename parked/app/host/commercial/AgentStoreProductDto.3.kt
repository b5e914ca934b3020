package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Constructor defaults are evaluated in declaration order, so a default may read only parameters
 * declared above it; moving storeCategory, price or category below their users breaks compilation.
 * With kotlinx.serialization, a field missing from the payload takes these computed defaults, so
 * derived fields follow the decoded storeCategory and price.
 */
@Serializable
data class AgentStoreProductDto(
    val productId: String,
    val name: String,
    val displayName: String = name,
    val storeCategory: String = "agent",
    val canonicalAgentId: String = if (storeCategory.lowercase(java.util.Locale.US) == "agent") productId else "",
    val publisher: String = "example_publisher",
    val publisherType: String = "example_publisher",
    val sourcePublisher: String = publisher,
    val financialGateCode: String? = "MISSION_12_FINANCIAL_CONTROLS_NOT_LIVE",
    val mission12FinancialControlsPassed: Boolean = false,
    val purpose: String,
    val plainEnglishPurpose: String = purpose,
    val supportedCustomerTypes: List<StoreWorkspaceCustomerType> = WorkspaceEligibilityResolver.supportedCustomerTypesForProduct(storeCategory),
    val price: AgentStorePriceDto,
    val priceMinor: Long? = null,
    val verifiedEffectivePriceMinor: Long? = null,
    val currency: String = price.currency,
    val taxTreatment: String = "unknown",
    val priceSource: String = "metadata",
    val billingFrequency: String = price.interval,
    val prerequisites: List<String> = emptyList(),
    val unsupportedAccountReasons: List<String> = emptyList(),
    val includedTools: List<String> = emptyList(),
    val unlockedTools: List<String> = emptyList(),
    val unlockedAgents: List<String> = emptyList(),
    val usageLimits: AgentStoreUsageLimitsDto,
    val modelCompatibility: List<String> = emptyList(),
    val integrationRequirements: List<String> = emptyList(),
    val licenceScope: String = "developer",
    val supportPolicy: String = "self_service",
    val productVersion: String = "0.0.1",
    val bundleVersion: String? = if (storeCategory.lowercase(java.util.Locale.US) == "bundle") productVersion else null,
    val bundledAgentProductIds: List<String> = emptyList(),
    val purchasedProductVersion: String? = null,
    val purchasedBundleVersion: String? = null,
    val activePurchaseId: String? = null,
    val availability: String,
    val checkoutEnabled: Boolean = true,
    val tenantCustomerType: String? = null,
    val workspaceEligible: Boolean = false,
    val entitled: Boolean = false,
    val callerSeatStatus: String = if (workspaceEligible) "eligible" else "unavailable",
    val assignedSeatsCount: Int = 0,
    val purchasedSeatsCount: Int = 0,
    val remainingUsageAllowance: AgentStoreUsageAllowanceDto? = null,
    val category: StoreCommercialCategory = StoreCommercialCategory.fromWire(storeCategory),
    val productKind: String = StoreCommercialPolicy.productKindFor(category).wireValue,
    val billingModel: String = StoreCommercialPolicy.billingModelFor(category, price.interval).wireValue,
    val requiresActivePlatformLicence: Boolean = StoreCommercialPolicy.requiresActivePlatformLicenceFor(category),
    val activePlatformLicenceSatisfied: Boolean = false,
    val platformLicenceWarning: String? = StoreCommercialPolicy.warningForAgentPackWithoutActiveLicence(category),
    val unlimitedInferenceIncluded: Boolean = false,
    val aiInferenceCostResponsibility: String = when (category) {
        // The when has no else branch, so adding a StoreCommercialCategory value fails to compile
        // here until its inference cost responsibility is chosen. Agent packs and bundles leave
        // inference cost with the customer.
        StoreCommercialCategory.AGENT_PACK,
        StoreCommercialCategory.BUNDLE,
        -> StoreCommercialPolicy.CUSTOMER_API_RESPONSIBILITY
        // These categories include inference only up to usageLimits. Any third-party API cost
        // still falls to the customer through thirdPartyApiCostResponsibility.
        StoreCommercialCategory.PRIVACY_FOCUSED,
        StoreCommercialCategory.MULTIMODAL,
        StoreCommercialCategory.RESEARCH_HEAVY,
        StoreCommercialCategory.SELF_HELP_DEV,
        -> StoreCommercialPolicy.INCLUDED_UP_TO_USAGE_LIMITS_RESPONSIBILITY
    },
    val thirdPartyApiCostResponsibility: String = StoreCommercialPolicy.CUSTOMER_API_RESPONSIBILITY,
    val optionalUsagePackageEnabled: Boolean = false,
    val usagePackPriceMinor: Long? = null,
    val usagePackExtraTurns: Int? = null,
    val usagePackExtraTokens: Long? = null,
    val appleAppStoreSku: String? = null,
    val googlePlayProductId: String? = null,
    val cancellationPolicy: String? = null,
    val refundPolicy: String? = null,
    val publisherSupportEmail: String? = null,
    val commissionBps: Int? = null,
    val coveredCanonicalAgentIds: List<String> = emptyList(),
    val unsupportedUseDisclosures: List<String> = emptyList(),
    val checkoutAvailable: Boolean = false,
    val previewOnly: Boolean = false,
    val eligibleForActiveWorkspace: Boolean = false,
    val discoverableSurfaces: List<String> = emptyList(),
    val runtimeReadiness: AgentStoreExecutiveReadinessDto,
)
