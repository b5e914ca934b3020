package app.host.commercial

import kotlinx.serialization.Serializable

/** Summary of one Rhys Executive run. */
@Serializable
data class RhysExecutiveRunRecord(
    val runId: String,
    val tenantId: String,
    val triggerType: String,
    val dataMode: RhysDataMode,
    val accountsAnalysed: Int,
    val opportunitiesAnalysed: Int,
    val signalsGenerated: Int,
    val recommendationsProduced: Int,
    val approvalsRequested: Int,
    val runOutcome: String,
    val durationMs: Long,
    val correlationId: String,
    val actorId: String,
    val summary: String,
    val startedAt: String,
    val completedAt: String,
)
