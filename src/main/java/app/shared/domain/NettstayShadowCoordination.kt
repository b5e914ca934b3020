package app.shared.domain

import kotlinx.serialization.Serializable

/** COLTER's coordinated, proposal-only decision over one Shadow run. */
@Serializable
data class NettstayShadowCoordination(
    val sharedObjective: String,
    val coordinatedDecision: String,
    val supportingProposalIds: List<String>,
    val quorumExecutiveIds: List<String>,
    val requiredAuthorities: List<String>,
    val evidenceReferences: List<String>,
)
