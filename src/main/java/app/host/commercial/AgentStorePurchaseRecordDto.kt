/*
 * Holds one serializable store purchase record: who bought which agent product, its version,
 * seats, price, tool and agent unlocks, usage limits and counters, and lifecycle timestamps. Nine
 * fields have no default (purchaseId, tenantId, accountId, workspaceType, productId,
 * canonicalAgentId, productVersion, status, usageLimits), so decoding input that lacks any of them
 * fails. The other fields fall back to fixed values or copy an earlier field.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Kotlin defaults may only read parameters declared before them, so reordering fields can break
 * compilation. For example, input with accountId "a1" and no purchaser fields decodes with
 * purchasedByAccountId and purchaserAccountId both "a1". In the same way, seatQuantity copies
 * seatCount, unlockedToolIds copies includedTools, and customerType takes workspaceType.name.
 */
@Serializable
data class AgentStorePurchaseRecordDto(
    val purchaseId: String,
    val tenantId: String,
    val accountId: String,
    val purchasedByAccountId: String = accountId,
    val purchaserAccountId: String = purchasedByAccountId,
    val workspaceType: StoreWorkspaceCustomerType,
    val customerType: String = workspaceType.name,
    val productId: String,
    val storeCategory: String = "EXECUTIVE_AGENT",
    val canonicalAgentId: String,
    val productVersion: String,
    val purchasedProductVersion: String = productVersion,
    val purchasedBundleVersion: String? = null,
    val licenceScope: String = "WORKSPACE_ENTITLEMENT",
    val category: StoreCommercialCategory = StoreCommercialCategory.COLTER_STORE_PRODUCT,
    val status: String,
    val seatCount: Int = 1,
    val seatQuantity: Int = seatCount,
    val verifiedPriceMinor: Long? = null,
    val currency: String = "NZD",
    val billingFrequency: String = "MONTHLY",
    val assignedAccountIds: List<String> = emptyList(),
    val includedTools: List<String> = emptyList(),
    val unlockedToolIds: List<String> = includedTools,
    val coveredCanonicalAgentIds: List<String> = emptyList(),
    val unlockedAgentProductIds: List<String> = coveredCanonicalAgentIds,
    val usageLimits: AgentStoreUsageLimitsDto,
    val usageLimitsSnapshot: AgentStoreUsageLimitsDto = usageLimits,
    val usedMonthlyTurns: Int = 0,
    val usedMonthlyTokens: Long = 0,
    val prerequisitesAccepted: Boolean = true,
    val disclosedUnsupportedUseAccepted: Boolean = true,
    val settlementReference: String? = null,
    val productKind: String = "PAID_AGENT",
    val billingModel: String = "MONTHLY_SUBSCRIPTION",
    val paymentChannel: String? = null,
    val verificationReceiptId: String? = null,
    val devicePlatform: String? = null,
    val optionalUsagePackagesPurchased: Int = 0,
    val extraTurnsPurchased: Int = 0,
    val extraTokensPurchased: Long = 0,
    val targetGroupId: String? = null,
    val targetDepartmentId: String? = null,
    val cancelledAt: String? = null,
    val cancellationReason: String? = null,
    val createdAt: String? = null,
    val revokedAt: String? = null,
    val revokedReason: String? = null,
    val revokedAtMillis: Long? = null,
    val createdAtMillis: Long = 0,
    val updatedAtMillis: Long = 0,
)
