/*
 * Serializable context usage for one agent run: model, capacity, used input and reserved output
 * tokens, counts of mandatory, included and excluded items, privacy and freshness counts, active
 * and last compaction ids, and total prompt budget.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ContextUsageResponse(
    val agentRunId: String,
    val modelId: String?,
    val contextCapacity: Int,
    val usedInputTokens: Int,
    val reservedOutputTokens: Int,
    val mandatoryIncludedItems: Int,
    val includedItems: Int,
    val excludedItems: Int,
    val privacyDecisionsAffectingContext: Int,
    val freshnessWarnings: Int,
    val activeCompactionId: String?,
    val lastCompactionId: String?,
    val totalPromptBudget: Int,
)
