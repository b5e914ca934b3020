package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One executive's typed reasoning over a shared Observe snapshot; Observe mode takes no action. */
@Serializable
data class ExecutiveObserveOutput(
    val outputId: String,
    val cycleId: String,
    val snapshotId: String,
    val tenantId: String,
    val executiveId: String,
    val executiveName: String,
    val role: String,
    val sharedObjective: String,
    val facts: List<String> = emptyList(),
    val inferences: List<String> = emptyList(),
    val assumptions: List<String> = emptyList(),
    val recommendations: List<String> = emptyList(),
    val decisions: List<String> = emptyList(),
    val evidenceReferences: List<String> = emptyList(),
    val confidence: KnowledgeConfidence,
    val actionTaken: String,
    val createdAt: Instant,
    val correlationId: String,
)
