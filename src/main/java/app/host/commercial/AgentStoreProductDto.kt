/*
 * Defines the serializable payloads of the agent store: product entries, workspace bundle
 * entitlements and feature flags, all gathered under one snapshot that holds a list of each. Many
 * product fields default to parameters declared earlier, so a caller passing only the required
 * values still gets a consistent record; for example, with a price whose amountMinor is 4900 and
 * currency is NZD, leaving out the derived fields gives priceMinor and verifiedEffectivePriceMinor
 * of 4900, currency NZD, and coveredCanonicalAgentIds a one-item list holding canonicalAgentId.
 * Kotlin lets a default read only parameters declared before it, so moving price, name, publisher
 * or canonicalAgentId below the fields that read them stops the code compiling. Calling copy()
 * with a new price does not recompute these fields, because copy keeps the current values of every
 * property it is not given.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Store entitlement DTO consumed by portal, macOS, iOS and Android callers.
 * Price-derived fields ([priceMinor], [verifiedEffectivePriceMinor], [currency], [checkoutEnabled])
 * default to the values carried by [price].
 */
@Serializable
data class AgentStoreProductDto(
    val productId: String,
    val name: String = productId,
    val displayName: String = name,
    val storeCategory: String = "EXECUTIVE_AGENT",
    val canonicalAgentId: String,
    val publisher: String,
    val publisherType: String = "COLTER",
    val sourcePublisher: String = publisher,
    val financialGateCode: String? = null,
    val mission12FinancialControlsPassed: Boolean = false,
    val purpose: String,
    val plainEnglishPurpose: String = purpose,
    val supportedCustomerTypes: List<StoreWorkspaceCustomerType>,
    val price: AgentStorePriceDto,
    val priceMinor: Long? = price.amountMinor,
    val verifiedEffectivePriceMinor: Long? = price.amountMinor,
    val currency: String = price.currency,
    val taxTreatment: String = "GST_EXCLUSIVE_15_PERCENT",
    val priceSource: String = "BASE",
    val billingFrequency: String,
    val prerequisites: List<String>,
    val unsupportedAccountReasons: List<String> = emptyList(),
    val includedTools: List<String>,
    val unlockedTools: List<String> = emptyList(),
    val unlockedAgents: List<String> = emptyList(),
    val usageLimits: AgentStoreUsageLimitsDto,
    val modelCompatibility: List<String>,
    val integrationRequirements: List<String>,
    val licenceScope: String,
    val supportPolicy: String,
    val productVersion: String,
    val bundleVersion: String? = null,
    val bundledAgentProductIds: List<String> = emptyList(),
    val purchasedProductVersion: String? = null,
    val purchasedBundleVersion: String? = null,
    val activePurchaseId: String? = null,
    val availability: String,
    val checkoutEnabled: Boolean = price.checkoutEnabled,
    val tenantCustomerType: String? = null,
    val workspaceEligible: Boolean = false,
    val entitled: Boolean = false,
    val callerSeatStatus: String = "NOT_PURCHASED",
    val assignedSeatsCount: Int = 0,
    val purchasedSeatsCount: Int = 0,
    val remainingUsageAllowance: AgentStoreUsageAllowanceDto? = null,
    // ─── Commercial classification ──────────────────────────────────
    val category: StoreCommercialCategory = StoreCommercialCategory.COLTER_STORE_PRODUCT,
    val productKind: String = "PAID_AGENT",
    val billingModel: String = "MONTHLY_SUBSCRIPTION",
    val requiresActivePlatformLicence: Boolean = false,
    val activePlatformLicenceSatisfied: Boolean = true,
    val platformLicenceWarning: String? = null,
    val unlimitedInferenceIncluded: Boolean = false,
    val aiInferenceCostResponsibility: String = "BOUNDED_INCLUDED_ALLOWANCE",
    val thirdPartyApiCostResponsibility: String = "NONE",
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
    val coveredCanonicalAgentIds: List<String> = listOf(canonicalAgentId),
    val unsupportedUseDisclosures: List<String> = emptyList(),
    val checkoutAvailable: Boolean = false,
    val previewOnly: Boolean = false,
    val eligibleForActiveWorkspace: Boolean = false,
    val discoverableSurfaces: List<String> = listOf("PORTAL_WEB", "MACOS_DESKTOP", "IOS_MOBILE", "ANDROID_MOBILE"),
    val runtimeReadiness: AgentStoreExecutiveReadinessDto
) {
    // The empty companion lets extension functions be declared on AgentStoreProductDto.Companion
    // and called through the class name, as factory-style helpers.
    companion object
}

/**
 * Bundle entitlement for the caller's workspace, including any active purchase's paid-for scope.
 */
@Serializable
data class WorkspaceStoreEntitlementDto(
    val productId: String,
    val name: String,
    val tenantCustomerType: String,
    val priceMinor: Long? = null,
    val currency: String = "NZD",
    val taxTreatment: String = "GST_EXCLUSIVE_15_PERCENT",
    val priceSource: String = "BASE",
    val billingFrequency: String = "MONTHLY_SUBSCRIPTION",
    val includedAgents: List<String> = emptyList(),
    val includedTools: List<String> = emptyList(),
    val includedRoles: List<String> = emptyList(),
    val workspaceEligible: Boolean = false,
    val entitled: Boolean = false,
    val activePurchaseId: String? = null,
    val purchasedAgents: List<String> = emptyList(),
    val purchasedTools: List<String> = emptyList(),
    val purchasedRoles: List<String> = emptyList(),
    val productVersion: String,
    val bundleVersion: String? = null,
    val purchasedVersion: String? = null
)

/**
 * Describes one store feature flag, with separate switches for purchase, capability, UI visibility
 * and execution, so a flag can be enabled while any of these stays off. All four switches default
 * to false and adminOnly defaults to true, so a flag built or decoded without them is hidden,
 * cannot be bought or run, and is limited to admins.
 */
@Serializable
data class AgentStoreFeatureFlagDto(
    val code: String,
    val enabled: Boolean,
    val rolloutState: String,
    val authorizedEnvironments: List<String> = emptyList(),
    val infrastructureDependency: String,
    val purchaseEnabled: Boolean = false,
    val capabilityEnabled: Boolean = false,
    val uiVisible: Boolean = false,
    val executionEnabled: Boolean = false,
    val adminOnly: Boolean = true
)

/**
 * Top-level store payload in which storeMode is the only field without a default, so a snapshot
 * can be built or decoded from storeMode alone, with empty product, flag and entitlement lists and
 * null messages. Whether those default values appear in the encoded output depends on the
 * encodeDefaults setting of the kotlinx.serialization format in use.
 */
@Serializable
data class AgentStoreSnapshotDto(
    val storeMode: String,
    val productAgents: List<AgentStoreProductDto> = emptyList(),
    val displayedHiddenCount: Int = 0,
    val checkoutGlobalDisabledReason: String? = null,
    val emptyMessage: String? = null,
    val featureFlags: List<AgentStoreFeatureFlagDto> = emptyList(),
    val workspaceEntitlements: List<WorkspaceStoreEntitlementDto> = emptyList(),
    val accountRestriction: String? = null
)
