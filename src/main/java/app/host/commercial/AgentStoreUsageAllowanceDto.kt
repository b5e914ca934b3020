/*
 * Holds one billing period's allowance for turns, tokens and minor-unit spend, each as limit,
 * consumed and remaining.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Omitted remaining values copy the limit and ignore consumed, so limit 100 with consumed 30 gives
 * remaining 100.
 */
@Serializable
data class AgentStoreUsageAllowanceDto(
    val periodKey: String = "CURRENT_MONTH",
    val monthlyTurnsLimit: Int,
    val monthlyTurnsConsumed: Int = 0,
    val monthlyTurnsRemaining: Int = monthlyTurnsLimit,
    val monthlyTokenAllowanceLimit: Int,
    val monthlyTokensConsumed: Int = 0,
    val monthlyTokensRemaining: Int = monthlyTokenAllowanceLimit,
    val maxMonthlySpendMinorLimit: Int = 0,
    val monthlySpendMinorConsumed: Long = 0L,
    val monthlySpendMinorRemaining: Long = maxMonthlySpendMinorLimit.toLong()
)
