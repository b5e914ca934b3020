/*
 * Holds the result of one usage-consume call as serializable data with no logic: whether it was
 * allowed, what this call consumed, and the used and remaining monthly turn and token counts.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding and then take those values, so a missing
 * turnsConsumedThisCall reads as 1; fields without defaults, such as allowed or usedMonthlyTurns,
 * must be present or decoding fails.
 */
@Serializable
data class AgentStoreUsageConsumeResponseDto(
    val allowed: Boolean,
    val usageEntryId: String? = null,
    val accountId: String,
    val tenantId: String = "",
    val workspaceId: String,
    val workspaceType: StoreWorkspaceCustomerType,
    val productId: String,
    val canonicalAgentId: String,
    val productVersion: String,
    val periodKey: String = "CURRENT_MONTH",
    val entitlementState: String,
    val licenceMode: String,
    val unlockedTools: List<String>,
    val modelRoutingModelId: String? = null,
    val turnsConsumedThisCall: Int = 1,
    val tokensConsumedThisCall: Int = 0,
    val spendMinorConsumedThisCall: Long = 0,
    val usedMonthlyTurns: Int,
    val remainingMonthlyTurns: Int,
    val usedMonthlyTokens: Long,
    val remainingMonthlyTokens: Long,
    val remainingAllowance: AgentStoreUsageAllowanceDto? = null,
    val unlimitedInferenceGranted: Boolean = false,
)
