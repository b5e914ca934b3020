package app.shared.domain

import kotlinx.serialization.Serializable

/** Two discovered entities that resolve to one physical thing. */
@Serializable
data class DuplicationRecord(
    val duplicationId: String,
    val entitiesInvolved: List<String>,
    val evidence: String,
    val affectedOwners: List<String>,
    val affectedRepositories: List<String>,
    val duplicateCapabilities: List<String>,
    val riskLevel: String,
    val confusionRisk: String,
    val canonicalWinner: String,
    val reconciliationProposal: String,
    val requiredApprovals: List<String>,
    val state: DiscoveryReconciliationStage,
    val discoveryRunId: String,
)
