/*
 * Holds a serializable request to buy a product and open a workspace, where several settings
 * arrive under two alternative field names. The computed properties below pick one value from each
 * pair; they have no backing field, so kotlinx.serialization leaves them out of the encoded form.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * 购买与工作区开通请求。
 *
 * effective* 属性优先取主字段，缺失时回退到对应的备用字段。
 */
@Serializable
data class AgentStorePurchaseRequestDto(
    val productId: String,
    val workspaceType: String? = null,
    val seatQuantity: Int? = null,
    val seatCount: Int? = null,
    val prerequisitesAccepted: Boolean? = null,
    val acknowledgedPrerequisites: Boolean? = null,
    val disclosedUnsupportedUseAccepted: Boolean = true,
    val settlementReference: String? = null,
    val paymentReference: String? = null,
    val sandboxPurchase: Boolean = false,
    val paymentChannel: String? = null,
    val verificationReceiptId: String? = null,
    val receiptId: String? = null,
    val expectedProductVersion: String? = null,
    val productVersion: String? = null,
    val devicePlatform: String? = null,
    val idempotencyKey: String? = null,
    val billingModel: String? = null,
    val targetGroupId: String? = null,
    val targetDepartmentId: String? = null,
    val assignedMemberIds: List<String> = emptyList(),
    val category: String? = null,
) {
    /**
     * The primary field wins whenever it is present, e.g. seatQuantity null and seatCount 5 gives
     * 5; zero or negative values pass through unchanged.
     */
    val effectiveSeatQuantity: Int
        get() = seatQuantity ?: seatCount ?: 1

    /**
     * An explicit false in the primary field overrides true in the alternate.
     */
    val effectivePrerequisitesAccepted: Boolean
        get() = prerequisitesAccepted ?: acknowledgedPrerequisites ?: false

    /**
     * Trimming happens after the choice, so settlementReference "  " with paymentReference "abc"
     * yields null rather than "abc".
     */
    val effectiveSettlementReference: String?
        get() = (settlementReference ?: paymentReference)?.trim()?.takeIf { it.isNotBlank() }

    /**
     * Same rule: a whitespace-only primary gives null instead of falling back.
     */
    val effectiveVerificationReceiptId: String?
        get() = (verificationReceiptId ?: receiptId)?.trim()?.takeIf { it.isNotBlank() }

    /**
     * Same selection, then trim and blank-to-null.
     */
    val effectiveExpectedProductVersion: String?
        get() = (expectedProductVersion ?: productVersion)?.trim()?.takeIf { it.isNotBlank() }
}
