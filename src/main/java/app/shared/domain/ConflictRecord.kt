package app.shared.domain

import kotlinx.serialization.Serializable

/** A contradiction between canonical and discovered company understanding. */
@Serializable
data class ConflictRecord(
    val conflictId: String,
    val conflictType: String,
    val involvedEntities: List<String>,
    val canonicalClaim: String,
    val discoveredClaim: String,
    val evidenceSources: List<String>,
    val authorityDecision: String,
    val affectedCapabilities: List<String> = emptyList(),
    val severity: ConflictSeverity,
    val businessRisk: String,
    val recommendedOwner: String? = null,
    val recommendedResolution: String,
    val requiredApprovals: String,
    val state: DiscoveryReconciliationStage,
    val discoveryRunId: String,
)
