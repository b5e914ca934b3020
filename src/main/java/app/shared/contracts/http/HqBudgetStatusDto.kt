/*
 * Reports per-tenant usage counters for model calls, tokens, tool calls, parallel subjobs and cost
 * units.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqBudgetStatusDto(
    val tenantId: String,
    val modelCallsUsed: Long,
    val tokensUsed: Long,
    val toolCallsUsed: Long,
    val parallelSubjobsUsed: Long,
    val costUnitsUsed: Long,
)
