package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Juno executive run evidence.
 */
@Serializable
data class JunoExecutiveRunDto(
    val runId: String,
    val tenantId: String,
    val executiveId: String = "juno",
    val triggerType: String,
    val toolName: String? = null,
    val dataMode: JunoDataMode,
    val relationshipsAnalysed: Int,
    val interactionsAnalysed: Int,
    val signalsDetected: Int,
    val handoffsCreated: Int,
    val decisionOutcome: String,
    val approvalState: String,
    val durationMs: Long,
    val provider: String? = null,
    val modelId: String? = null,
    val inputTokens: Int = 0,
    val outputTokens: Int = 0,
    val estimatedCostUsd: Double = 0.0,
    val evidenceRefs: List<String>,
    val correlationId: String,
    val actorId: String,
    val summary: String,
    val startedAt: String,
    val completedAt: String,
)
