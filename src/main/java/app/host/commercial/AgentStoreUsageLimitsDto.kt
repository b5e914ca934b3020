/*
 * Carries monthly turn, token and optional spend limits for kotlinx.serialization; missing
 * optional fields decode to their defaults.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class AgentStoreUsageLimitsDto(
    val monthlyTurns: Int,
    val monthlyTokenAllowance: Long,
    val maxMonthlySpendMinor: Int? = null,
    val unlimitedInferenceAllowed: Boolean = false,
)
