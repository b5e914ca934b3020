package app.host.executive

import app.shared.domain.KnowledgeConfidence
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One canonical executive's latest observe output, as read for the founder snapshot. */
@Serializable
data class ExecutiveOutputSnapshot(
    val outputId: String,
    val executiveId: String,
    val executiveName: String,
    val tenantId: String,
    val sourceObserveCycleId: String,
    val snapshotId: String,
    val facts: List<String>,
    val inferences: List<String>,
    val recommendations: List<String>,
    val evidenceReferences: List<String>,
    val confidence: KnowledgeConfidence,
    val createdAt: Instant,
)
