package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Orion Executive Run DTO — record of a single Orion executive run.
 *
 * Field names are used as the JSON keys via @Serializable.
 */
@Serializable
data class OrionExecutiveRunDto(
    val runId: String,
    val tenantId: String,
    val executiveId: String = "orion",
    val triggerType: String,
    val toolName: String? = null,
    val researchDomain: String? = null,
    val dataMode: OrionDataMode,
    val sourcesInspected: Int,
    val claimsEvaluated: Int,
    val contradictionsDetected: Int,
    val signalsDetected: Int,
    val recommendationsProduced: Int,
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
