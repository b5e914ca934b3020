package app.shared.domain

import kotlinx.serialization.Serializable

/** Native per-executive usage counters; null counters are unknown, never zero. */
@Serializable
data class CompanyExecutiveUsage(
    val executiveId: String,
    val tenantId: String,
    val dataMode: CompanyDataMode,
    val runCount: Int = 0,
    val toolCallCount: Int? = null,
    val failedRunCount: Int? = null,
    val totalLatencyMs: Long? = null,
    val outcomes: Map<String, Int> = emptyMap(),
    val executionEngines: List<String> = emptyList(),
    val costUsd: Double? = null,
    val evidenceRefs: List<String> = emptyList(),
    val unknowns: List<String> = emptyList(),
    val performanceFacts: List<String> = emptyList(),
)
