package app.host.executive

import kotlinx.serialization.Serializable

/**
 * Record of one scenario run: its status, latency, details and optional error.
 */
@Serializable
data class ExecutiveRuntimeScenarioReceipt(
    val scenario: String,
    val status: String,
    val latencyMs: Long,
    val details: Map<String, String> = emptyMap(),
    val error: String? = null,
)
