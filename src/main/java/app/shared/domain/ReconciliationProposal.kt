package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A proposed reconciliation between canonical and discovered state; never auto-applied. */
@Serializable
data class ReconciliationProposal(
    val reconciliationId: String,
    val title: String,
    val entitiesInvolved: List<String>,
    val issue: String,
    val canonicalState: String,
    val discoveredState: String,
    val authorityBasis: String,
    val affectedCapabilities: List<String>,
    val businessImpact: String,
    val options: List<String>,
    val recommendedOption: ReconciliationRecommendation,
    val implementationPhase: List<String>,
    val migrationRequirement: String?,
    val rollbackRequirement: String?,
    val dod: String?,
    val affectedExecutives: List<String>,
    val requiredApprovals: List<String>,
    val risk: String,
    val priority: ReconciliationPriority,
    val expiryDate: Instant?,
    val verificationCriteria: List<String>,
    val stage: DiscoveryReconciliationStage,
)
