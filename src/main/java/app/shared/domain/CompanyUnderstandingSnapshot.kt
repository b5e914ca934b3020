package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Versioned, read-only snapshot of what discovery understands about the company. */
@Serializable
data class CompanyUnderstandingSnapshot(
    val snapshotId: String,
    val version: Int,
    val createdDate: Instant,
    val lastUpdatedDate: Instant,
    val promptId: String,
    val discoveryRunId: String,
    val canonicalExecutiveRoster: List<String>,
    val canonicalPromptState: List<PromptStateRef>,
    val entities: List<String>,
    val repositories: List<String>,
    val services: List<String>,
    val products: List<String>,
    val capabilities: List<String>,
    val ownershipMap: List<String>,
    val contradictions: List<String>,
    val duplication: List<String>,
    val orphanedSystems: List<String>,
    val recommendedReconciliation: List<String>,
    val securityFindings: List<String>,
    val confidence: Double,
    val lastDiscoveryDate: Instant,
    val nextReviewDate: Instant? = null,
    val finalStatus: SnapshotFinalStatus,
)
